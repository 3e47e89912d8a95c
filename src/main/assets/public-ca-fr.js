// Canada (French) //
// Holidays of the federal law (Canada Labour Code) on their own dates (days off given in place of
// a holiday that falls on a weekend are not included), for the year Calendar.getYear().
var year = Calendar.getYear();
// Easter Sunday by the Gregorian computus (the anonymous algorithm), as a day of the year
var a = year % 19, b = Math.floor(year / 100), c = year % 100;
var h = (19 * a + b - Math.floor(b / 4) - Math.floor((b - Math.floor((b + 8) / 25) + 1) / 3) + 15) % 30;
var l = (32 + 2 * (b % 4) + 2 * Math.floor(c / 4) - h - c % 4) % 7;
var m = Math.floor((a + 11 * h + 22 * l) / 451);
var easter = Calendar.getDayOfYear(Math.floor((h + l - 7 * m + 114) / 31), (h + l - 7 * m + 114) % 31 + 1);
var easterHoliday = function (offset, name) {
  Calendar.addHoliday(Calendar.getMonth(easter + offset), Calendar.getDay(easter + offset), name, true);
};
// day of the month of the n-th weekday (1 Sunday, 2 Monday ... 7 Saturday) of a month
var nthWeekday = function (month, weekday, n) {
  return 1 + (weekday - Calendar.getWeekday(month, 1) + 7) % 7 + 7 * (n - 1);
};
Calendar.addHoliday(1, 1, "Jour de l'An", true);
easterHoliday(-2, "Vendredi saint");
// the Monday before 25 May
Calendar.addHoliday(5, 24 - (Calendar.getWeekday(5, 24) + 5) % 7, "Fête de Victoria", true);
Calendar.addHoliday(7, 1, "Fête du Canada", true);
Calendar.addHoliday(9, nthWeekday(9, 2, 1), "Fête du Travail", true);
if (year >= 2021) Calendar.addHoliday(9, 30, "Journée nationale de la vérité et de la réconciliation", true);
Calendar.addHoliday(10, nthWeekday(10, 2, 2), "Action de grâces", true);
Calendar.addHoliday(11, 11, "Jour du Souvenir", true);
Calendar.addHoliday(12, 25, "Noël", true);
Calendar.addHoliday(12, 26, "Lendemain de Noël", true);
