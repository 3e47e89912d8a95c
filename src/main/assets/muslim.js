// Muslim //
// Islamic feasts as dates of the Gregorian year Calendar.getYear(), by the tabular (arithmetic)
// Islamic calendar: epoch 16 July 622 (Julian), leap years 2, 5, 7, 10, 13, 16, 18, 21, 24, 26
// and 29 of each 30-year cycle. Where a month begins with the sighting of the new moon or by an
// astronomical calendar, the feast may fall a day or two apart from these dates. As the Islamic
// year is shorter, a feast can fall twice in one Gregorian year.
var year = Calendar.getYear();
// Julian day number of day d of month m of the Islamic year y
var islamicDayNumber = function (y, m, d) {
  return d + 29 * (m - 1) + Math.floor((6 * m - 1) / 11) + 354 * (y - 1) + Math.floor((3 + 11 * y) / 30) + 1948439;
};
var addFeast = function (m, d, name, major) {
  var first = Math.floor((year - 622) * 33 / 32) - 1;
  for (var y = first; y <= first + 3; y++) {
    var l = islamicDayNumber(y, m, d) + 68569, k = Math.floor(4 * l / 146097);
    l = l - Math.floor((146097 * k + 3) / 4);
    var i = Math.floor(4000 * (l + 1) / 1461001);
    l = l - Math.floor(1461 * i / 4) + 31;
    var j = Math.floor(80 * l / 2447), dd = l - Math.floor(2447 * j / 80);
    l = Math.floor(j / 11);
    if (100 * (k - 49) + i + l == year) Calendar.addHoliday(j + 2 - 12 * l, dd, name, major);
  }
};
addFeast(1, 1, "Islamic New Year", false);
addFeast(1, 10, "Ashura", false);
addFeast(3, 12, "Mawlid an-Nabi", false);
addFeast(7, 27, "Isra and Mi'raj", false);
addFeast(9, 1, "First day of Ramadan", false);
addFeast(9, 27, "Laylat al-Qadr", false);
addFeast(10, 1, "Eid al-Fitr", true);
addFeast(12, 9, "Day of Arafah", false);
addFeast(12, 10, "Eid al-Adha", true);
