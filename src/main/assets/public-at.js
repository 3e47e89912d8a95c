// Austria //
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
Calendar.addHoliday(1, 1, "Neujahr", true);
Calendar.addHoliday(1, 6, "Heilige Drei Könige", true);
easterHoliday(1, "Ostermontag");
Calendar.addHoliday(5, 1, "Staatsfeiertag", true);
easterHoliday(39, "Christi Himmelfahrt");
easterHoliday(50, "Pfingstmontag");
easterHoliday(60, "Fronleichnam");
Calendar.addHoliday(8, 15, "Mariä Himmelfahrt", true);
Calendar.addHoliday(10, 26, "Nationalfeiertag", true);
Calendar.addHoliday(11, 1, "Allerheiligen", true);
Calendar.addHoliday(12, 8, "Mariä Empfängnis", true);
Calendar.addHoliday(12, 25, "Christtag", true);
Calendar.addHoliday(12, 26, "Stefanitag", true);
