// Portugal //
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
Calendar.addHoliday(1, 1, "Ano Novo", true);
easterHoliday(-2, "Sexta-feira Santa");
easterHoliday(0, "Páscoa");
Calendar.addHoliday(4, 25, "Dia da Liberdade", true);
Calendar.addHoliday(5, 1, "Dia do Trabalhador", true);
// four holidays were not kept from 2013 to 2015
var kept = year < 2013 || year > 2015;
if (kept) easterHoliday(60, "Corpo de Deus");
Calendar.addHoliday(6, 10, "Dia de Portugal", true);
Calendar.addHoliday(8, 15, "Assunção de Nossa Senhora", true);
if (kept) Calendar.addHoliday(10, 5, "Implantação da República", true);
if (kept) Calendar.addHoliday(11, 1, "Todos os Santos", true);
if (kept) Calendar.addHoliday(12, 1, "Restauração da Independência", true);
Calendar.addHoliday(12, 8, "Imaculada Conceição", true);
Calendar.addHoliday(12, 25, "Natal", true);
