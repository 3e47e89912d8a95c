// Jewish //
// Feasts of the Hebrew calendar as dates of the Gregorian year Calendar.getYear(), computed by
// the fixed arithmetic of the Hebrew calendar (molad of Tishrei and the postponement rules). A
// feast begins at sunset on the evening before the date given. Outside Israel a second day of the
// feasts is kept: only Rosh Hashanah's second day and Simchat Torah (on its date outside Israel)
// are listed. Modern days with moving rules (Yom HaShoah, Yom Ha'atzmaut) are not included.
var year = Calendar.getYear();
var elapsedDays = function (y) {
  var months = Math.floor((235 * y - 234) / 19);
  var parts = 12084 + 13753 * months;
  var days = 29 * months + Math.floor(parts / 25920);
  return (3 * (days + 1)) % 7 < 3 ? days + 1 : days;
};
// Julian day number of 1 Tishrei of the Hebrew year y
var newYear = function (y) {
  var correction = elapsedDays(y + 1) - elapsedDays(y) == 356 ? 2 : elapsedDays(y) - elapsedDays(y - 1) == 382 ? 1 : 0;
  return 347998 + elapsedDays(y) + correction;
};
var addFeast = function (n, name, major) {
  var l = n + 68569, k = Math.floor(4 * l / 146097);
  l = l - Math.floor((146097 * k + 3) / 4);
  var i = Math.floor(4000 * (l + 1) / 1461001);
  l = l - Math.floor(1461 * i / 4) + 31;
  var j = Math.floor(80 * l / 2447), d = l - Math.floor(2447 * j / 80);
  l = Math.floor(j / 11);
  Calendar.addHoliday(j + 2 - 12 * l, d, name, major);
};
// the Hebrew year that begins in the autumn of this year, and the Nisan to Elul months before it,
// whose lengths are fixed
var roshHashanah = newYear(year + 3761);
var passover = roshHashanah - 163;
// Heshvan has 30 days in a complete year (355 or 385 days), 29 otherwise; Tishrei has 30
var heshvan = (newYear(year + 3762) - roshHashanah) % 10 == 5 ? 30 : 29;
addFeast(passover - 30, "Purim", false);
addFeast(passover, "Passover", true);
addFeast(passover + 6, "Passover (seventh day)", true);
addFeast(passover + 33, "Lag BaOmer", false);
addFeast(passover + 50, "Shavuot", true);
addFeast(roshHashanah - 51, "Tisha B'Av", false);
addFeast(roshHashanah, "Rosh Hashanah", true);
addFeast(roshHashanah + 1, "Rosh Hashanah (second day)", true);
addFeast(roshHashanah + 9, "Yom Kippur", true);
addFeast(roshHashanah + 14, "Sukkot", true);
addFeast(roshHashanah + 21, "Shemini Atzeret", true);
addFeast(roshHashanah + 22, "Simchat Torah", true);
addFeast(roshHashanah + 30 + heshvan + 24, "Hanukkah", false);
