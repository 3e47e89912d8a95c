// Western Christian //
// Feasts of the Western churches in the year Calendar.getYear(): the fixed ones and those that
// move with Easter, which is found by the Gregorian computus (the anonymous algorithm). The last
// argument of Calendar.addHoliday marks a major feast.
var year = Calendar.getYear();
var a = year % 19, b = Math.floor(year / 100), c = year % 100;
var h = (19 * a + b - Math.floor(b / 4) - Math.floor((b - Math.floor((b + 8) / 25) + 1) / 3) + 15) % 30;
var l = (32 + 2 * (b % 4) + 2 * Math.floor(c / 4) - h - c % 4) % 7;
var m = Math.floor((a + 11 * h + 22 * l) / 451);
var easter = Calendar.getDayOfYear(Math.floor((h + l - 7 * m + 114) / 31), (h + l - 7 * m + 114) % 31 + 1);
var easterFeast = function (offset, name, major) {
  Calendar.addHoliday(Calendar.getMonth(easter + offset), Calendar.getDay(easter + offset), name, major);
};
// Advent: the four Sundays before Christmas Day
var advent4 = Calendar.getDayOfYear(12, 25) - ((Calendar.getWeekday(12, 25) - 1) || 7);
var adventSunday = function (weeksBefore, name) {
  Calendar.addHoliday(Calendar.getMonth(advent4 - 7 * weeksBefore), Calendar.getDay(advent4 - 7 * weeksBefore), name, false);
};
Calendar.addHoliday(1, 6, "Epiphany", false);
Calendar.addHoliday(2, 2, "Candlemas", false);
easterFeast(-46, "Ash Wednesday", false);
easterFeast(-7, "Palm Sunday", false);
easterFeast(-3, "Maundy Thursday", false);
easterFeast(-2, "Good Friday", true);
easterFeast(-1, "Holy Saturday", false);
easterFeast(0, "Easter Sunday", true);
easterFeast(1, "Easter Monday", true);
easterFeast(39, "Ascension Day", true);
easterFeast(49, "Pentecost", true);
easterFeast(50, "Whit Monday", true);
easterFeast(56, "Trinity Sunday", false);
easterFeast(60, "Corpus Christi", false);
Calendar.addHoliday(8, 15, "Assumption of Mary", false);
Calendar.addHoliday(10, 31, "Reformation Day", false);
Calendar.addHoliday(11, 1, "All Saints' Day", false);
Calendar.addHoliday(11, 2, "All Souls' Day", false);
adventSunday(3, "First Sunday of Advent");
adventSunday(2, "Second Sunday of Advent");
adventSunday(1, "Third Sunday of Advent");
adventSunday(0, "Fourth Sunday of Advent");
Calendar.addHoliday(12, 8, "Immaculate Conception", false);
Calendar.addHoliday(12, 24, "Christmas Eve", false);
Calendar.addHoliday(12, 25, "Christmas Day", true);
Calendar.addHoliday(12, 26, "St Stephen's Day", true);
