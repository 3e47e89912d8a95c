// Eastern Orthodox //
// Feasts of the Orthodox churches that keep the Julian calendar, as dates of the Gregorian year
// Calendar.getYear(). Pascha is found by the Julian computus and the fixed feasts are Julian
// dates; both are turned into Gregorian dates through the Julian day number, so the difference
// between the calendars (13 days from March 1900 to February 2100, then 14) is followed.
var year = Calendar.getYear();
var julianDayNumber = function (y, m, d) {
  var a = Math.floor((14 - m) / 12), yy = y + 4800 - a, mm = m + 12 * a - 3;
  return d + Math.floor((153 * mm + 2) / 5) + 365 * yy + Math.floor(yy / 4) - 32083;
};
// adds the feast on day number n when its Gregorian date lies in the year
var addFeast = function (n, name, major) {
  var l = n + 68569, k = Math.floor(4 * l / 146097);
  l = l - Math.floor((146097 * k + 3) / 4);
  var i = Math.floor(4000 * (l + 1) / 1461001);
  l = l - Math.floor(1461 * i / 4) + 31;
  var j = Math.floor(80 * l / 2447), d = l - Math.floor(2447 * j / 80);
  l = Math.floor(j / 11);
  var m = j + 2 - 12 * l, y = 100 * (k - 49) + i + l;
  if (y == year) Calendar.addHoliday(m, d, name, major);
};
// a fixed feast of the Julian calendar falls once in each Gregorian year, coming from the Julian
// year before (Nativity: 25 December becomes 7 January) or from the same one
var fixedFeast = function (m, d, name, major) {
  addFeast(julianDayNumber(year - 1, m, d), name, major);
  addFeast(julianDayNumber(year, m, d), name, major);
};
var a = year % 4, b = year % 7, c = year % 19;
var dd = (19 * c + 15) % 30, e = (2 * a + 4 * b - dd + 34) % 7;
var pascha = julianDayNumber(year, Math.floor((dd + e + 114) / 31), (dd + e + 114) % 31 + 1);
fixedFeast(1, 6, "Theophany", true);
fixedFeast(2, 2, "Meeting of the Lord", false);
fixedFeast(3, 25, "Annunciation", false);
addFeast(pascha - 48, "Clean Monday", false);
addFeast(pascha - 7, "Palm Sunday", false);
addFeast(pascha - 2, "Holy Friday", true);
addFeast(pascha - 1, "Holy Saturday", false);
addFeast(pascha, "Pascha", true);
addFeast(pascha + 1, "Bright Monday", true);
addFeast(pascha + 39, "Ascension", false);
addFeast(pascha + 49, "Pentecost", true);
addFeast(pascha + 50, "Day of the Holy Spirit", false);
fixedFeast(8, 6, "Transfiguration", false);
fixedFeast(8, 15, "Dormition of the Theotokos", false);
fixedFeast(9, 8, "Nativity of the Theotokos", false);
fixedFeast(9, 14, "Exaltation of the Cross", false);
fixedFeast(11, 21, "Entry of the Theotokos", false);
fixedFeast(12, 25, "Nativity of Christ", true);
