// Netherlands //
// Holidays kept in the whole country by law, on their own dates (days off given in place of a
// holiday that falls on a weekend are not included), for the year Calendar.getYear().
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
Calendar.addHoliday(1, 1, "Nieuwjaarsdag", true);
easterHoliday(0, "Eerste Paasdag");
easterHoliday(1, "Tweede Paasdag");
// King's Day on 27 April (26 April when that is a Sunday); before 2014 Queen's Day on 30 April
// (29 April when that is a Sunday)
if (year >= 2014) Calendar.addHoliday(4, Calendar.getWeekday(4, 27) == 1 ? 26 : 27, "Koningsdag", true);
else Calendar.addHoliday(4, Calendar.getWeekday(4, 30) == 1 ? 29 : 30, "Koninginnedag", true);
Calendar.addHoliday(5, 5, "Bevrijdingsdag", true);
easterHoliday(39, "Hemelvaartsdag");
easterHoliday(49, "Eerste Pinksterdag");
easterHoliday(50, "Tweede Pinksterdag");
Calendar.addHoliday(12, 25, "Eerste Kerstdag", true);
Calendar.addHoliday(12, 26, "Tweede Kerstdag", true);
