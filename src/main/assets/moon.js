// Full moons: adds every full moon of the year as a day that is not a public holiday.
// The moon is full every 29.530588853 days on average, counted from the full moon of
// 21 January 2000, 04:40 UTC.
var dayMillis = 86400000;
var synodicMonth = 29.530588853 * dayMillis;
var firstFullMoon = Date.UTC(2000, 0, 21, 4, 40);
var year = Calendar.getYear();
var start = Date.UTC(year, 0, 1);
var end = Date.UTC(year + 1, 0, 1);
var fullMoon = firstFullMoon + Math.ceil((start - firstFullMoon) / synodicMonth) * synodicMonth;
for (; fullMoon < end; fullMoon += synodicMonth) {
  var date = new Date(fullMoon);
  Calendar.addHoliday(date.getUTCMonth() + 1, date.getUTCDate(), "Full moon", false);
}
