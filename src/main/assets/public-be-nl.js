// Belgium (Dutch) //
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
Calendar.addHoliday(1, 1, "Nieuwjaar", true);
easterHoliday(0, "Pasen");
easterHoliday(1, "Paasmaandag");
Calendar.addHoliday(5, 1, "Dag van de Arbeid", true);
easterHoliday(39, "Onze-Lieve-Heer-Hemelvaart");
easterHoliday(49, "Pinksteren");
easterHoliday(50, "Pinkstermaandag");
Calendar.addHoliday(7, 21, "Nationale feestdag", true);
Calendar.addHoliday(8, 15, "Onze-Lieve-Vrouw-Hemelvaart", true);
Calendar.addHoliday(11, 1, "Allerheiligen", true);
Calendar.addHoliday(11, 11, "Wapenstilstand", true);
Calendar.addHoliday(12, 25, "Kerstmis", true);
