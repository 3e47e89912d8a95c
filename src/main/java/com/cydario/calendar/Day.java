/*
 * Loads holiday-definition scripts from the app's assets. It also reads and writes user scripts
 * and per-year computed holiday and birthday lists, as files obtained from
 * ExternalStorage.getFile. Each Day instance is one dated entry of type Holiday, Birthday or
 * HolidayBirthday. Asset scripts are found by denomination or country ID: the list methods take a
 * title from the first line, and the code-map methods drop that line. Per-year lists are cached in
 * ".txt" files, and the custom and birthday caches count only when newer than their ".js" script.
 * Most I/O failures are swallowed and give empty results or no write.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Day {
	
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
	
	@SuppressWarnings("unused")
	private static final boolean log = false;
	
	private static final String customFilenameBeginning = "custom";
	private static final String birthdaysFilenameBeginning = "birthdays";

	private static final String religiousFilenameBeginning = "";

	private static final String textFilenameEnding = ".txt";
	private static final String javascriptFilenameEnding = ".js";
	private static final String separator = " | ";

	private static final String publicFilenameBeginning = "public-";
	/**
	 * Written as the first line of every holiday list file and compared on read. A file whose
	 * first line differs reads as an empty list, so changing this number discards all cached
	 * holiday lists. Birthday list files carry no such line.
	 */
	private static final int holidayCodeVersion = 45;

	public static final String customJSFilename = customFilenameBeginning+javascriptFilenameEnding;
	public static final String birthdaysJSFilename = birthdaysFilenameBeginning+javascriptFilenameEnding;

	/**
	 * Array order is the order of the entries returned by getReligiousHolidaysList. Each ID needs
	 * an asset named ID + ".js", or ID + "-" + country + ".js" when a country is given.
	 */
	private static final String[] religiousHolidaysDenominations = new String[] { "western", "eastern", "jewish", "muslim" };
	/**
	 * Array order is the order of getPublicHolidaysList, and each ID needs an asset "public-" + ID
	 * + ".js", e.g. "public-nl.js" for "nl".
	 */
	private static final String[] publicHolidaysCountries = new String[] { "au", "be-nl", "be-de", "be-fr", "br", "ca-en", "ca-fr", "de", "es", "fr", "ie", "it", "lu-lb", "li", "lu-fr", "lu-de", "nl", "nz", "at", "pt", "ch", "uk", "us" };

	public static class ReligiousHolidays {
		
		public final String denomination; // ID
		public final String title; // name
		public final String code;

		public ReligiousHolidays(String denomination, String title, String code) {
			this.denomination = denomination;
			this.title = title;
			this.code = code;
		}
	}
	
	public static class PublicHolidays {
		
		public final String country; // ID
		public final String title; // name
		public final String code;
		
		public PublicHolidays(String country, String title, String code) {
			this.country = country;
			this.title = title;
			this.code = code;
		}
	}
	
	public enum Type {

		Holiday,
		Birthday,
		HolidayBirthday
	}

	public final String name;
	/**
	 * Holds the joined birthday names of a merged HolidayBirthday entry; the other two
	 * constructors set it to "".
	 */
	public final String subName;
	public final boolean flag; // marks a major holiday
	public final Type type;
	public final int month;
	public final int day;
	
	/**
	 * Reads the whole asset in 1024-byte chunks, decodes it as UTF-8, then strips trailing "\n"
	 * characters. Any failure before decoding, including a missing asset, leaves the result as "".
	 */
	private static String getHolidaysCode(Context context, String filename) {

		String code = "";
		AssetManager assetManager = context.getAssets();

		try {
			byte[] buffer = new byte[1024];;
			int length;
			InputStream inputStream = assetManager.open(filename);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			length = inputStream.read(buffer);
			while (length != -1) {
				byteArrayOutputStream.write(buffer, 0, length);
				length = inputStream.read(buffer);
			}
			byteArrayOutputStream.close();
			inputStream.close();
			code = byteArrayOutputStream.toString("UTF-8");
			// Drops every trailing newline, so text ending "x\n\n" ends at "x" and the stored code
			// ends with its last line of text.
			while (code.endsWith("\n")) {

				code = code.substring(0, code.length() - 1);
			}
		} catch (Exception e) {
		} catch (Error er) {
		}

		return code;
	}

	/**
	 * For each denomination, loads its country-specific asset when countryID is non-empty. The
	 * characters from index 3 up to three before the first newline become the title, and
	 * everything after that newline becomes the code. Example: if the first newline is at index
	 * 12, substring(3, 9) gives the six characters at indexes 3 to 8.
	 */
	public static List<ReligiousHolidays> getReligiousHolidaysList(Context context, String countryID) {
		
		List<ReligiousHolidays> list = new ArrayList<>();
		for(int i=0; i<religiousHolidaysDenominations.length; i++) {
			
			String code;
			if (countryID.isEmpty()) code = getHolidaysCode(context, religiousHolidaysDenominations[i]+javascriptFilenameEnding);
			else {
				
				code = getHolidaysCode(context, religiousHolidaysDenominations[i]+"-"+countryID+javascriptFilenameEnding);
			}

			int firstNewLine = code.indexOf("\n");
			String name = code.substring(3, firstNewLine-3);
			code = code.substring(firstNewLine+1);

			list.add(new ReligiousHolidays(religiousHolidaysDenominations[i], name, code));
		}
		return list;
	}
	
	/**
	 * Uses the same asset lookup as getReligiousHolidaysList, but only for the given
	 * denominations, and keeps only the code after the first line. If the text has no newline,
	 * indexOf returns -1 and the whole text is kept. A repeated denomination just overwrites its
	 * own key.
	 */
	public static Map<String, String> getReligiousHolidaysCodeMap(Context context, List<String> denominations, String country) {
		
		Map<String, String> map = new HashMap<>();
		for(String denomination : denominations) {

			String code;
			if (country.isEmpty()) code = getHolidaysCode(context, denomination + javascriptFilenameEnding);
			else {
				
				code = getHolidaysCode(context, denomination+"-"+country+javascriptFilenameEnding);
			}
			int firstNewLine = code.indexOf("\n");
			code = code.substring(firstNewLine+1);
			map.put(denomination, code);
		}
		return map;
	}

	/**
	 * Works like getReligiousHolidaysList over every public-holiday country, with no
	 * country-variant lookup.
	 */
	public static List<PublicHolidays> getPublicHolidaysList(Context context) {
		
		List<PublicHolidays> list = new ArrayList<>();
		for(int i=0; i<publicHolidaysCountries.length; i++) {
			
			String code = getHolidaysCode(context, publicFilenameBeginning+publicHolidaysCountries[i]+javascriptFilenameEnding);

			int firstNewLine = code.indexOf("\n");
			String name = code.substring(3, firstNewLine-3);
			code = code.substring(firstNewLine+1);

			list.add(new PublicHolidays(publicHolidaysCountries[i], name, code));
		}
		return list;
	}
	
	/**
	 * Returns code without the title line, keyed by country ID. A text with no newline is kept
	 * whole.
	 */
	public static Map<String, String> getPublicHolidaysCodeMap(Context context, List<String> countries) {
		
		Map<String, String> map = new HashMap<>();
		for(String country : countries) {

			String code = getHolidaysCode(context, publicFilenameBeginning+country+javascriptFilenameEnding);
			int firstNewLine = code.indexOf("\n");
			code = code.substring(firstNewLine+1);
			map.put(country, code);
		}
		return map;
	}
	
	/**
	 * Returns the file's lines joined by "\n", with no trailing newline; readLine also turns
	 * "\r\n" endings into "\n". A null or missing file gives "", and a read failure partway
	 * through returns the lines read so far.
	 */
	private static String readCode(Context context, String filename) {

		StringBuilder code = new StringBuilder(1000);
		File file = ExternalStorage.getFile(context, filename);
		if (file != null && file.exists()) {

			BufferedReader bufferedReader = null;
			try {

				bufferedReader = new BufferedReader(new FileReader(file));
				String line = bufferedReader.readLine();
				if (line != null) {
					
					code.append(line);
					line = bufferedReader.readLine();
					while (line != null) {
						
						code.append("\n");
						code.append(line);
						line = bufferedReader.readLine();
					}
				}
			} catch (IOException e) {
			} catch (Exception e) {
			} catch (Error er) {
			} finally {
				
				if (bufferedReader != null) {
					try {
	
						bufferedReader.close();
					} catch (Exception e) {
					} catch (Error er) {
					}
				}
			}
		}
		return code.toString();
	}

	/**
	 * FileWriter without append replaces the whole file. A null file means nothing is written, and
	 * write errors are ignored, so callers cannot tell whether the script was saved.
	 */
	public static void writeCode(Context context, String code, String filename) {

		File file = ExternalStorage.getFile(context, filename);
		if (file != null) {
			
			FileWriter fileWriter = null;
			try {
				
				fileWriter = new FileWriter(file);
				fileWriter.write(code);
	        } catch (IOException e) {
			} catch (Exception e) {
			} catch (Error er) {
	        } finally {
	        	
	            if (fileWriter != null) {
					try {
						
						fileWriter.close();
					} catch (Exception e) {
					} catch (Error er) {
					}
	            }
	        }
		}
	}

	public static String readCustomHolidaysCode(Context context) {

		return readCode(context, customJSFilename);
	}
	
	public static void writeCustomHolidaysCode(Context context, String code) {
		
		writeCode(context, code, customJSFilename);
	}
	
	public static String readBirthdaysCode(Context context) {

		return readCode(context, birthdaysJSFilename);
	}
	
	public static void writeBirthdaysCode(Context context, String code) {
		
		writeCode(context, code, birthdaysJSFilename);
	}
	
	/**
	 * Writes the version line, then four lines per entry: month, day, name, and 1 or 0 for flag.
	 * Example: month 12, day 25, name "X", flag true gives "12\n25\nX\n1\n". readHolidayList
	 * parses exactly this order. The constructors replace newlines in names, which keeps each
	 * entry at four lines.
	 */
	private static void writeHolidayList(Context context, List<Day> list, String filename) {
		
		File file = ExternalStorage.getFile(context, filename);
		if (file != null) {
			
			FileWriter fileWriter = null;
			try {
				
				fileWriter = new FileWriter(file);
				fileWriter.write(holidayCodeVersion+"\n");
				for(Day day : list) {
					
					fileWriter.write(day.month+"\n");
					fileWriter.write(day.day+"\n");
					fileWriter.write(day.name+"\n");
					fileWriter.write((day.flag ? 1 : 0)+"\n");
				}
	        } catch (IOException e) {
			} catch (Exception e) {
			} catch (Error er) {
	        } finally {
	        	
	            if (fileWriter != null) {
					try {
						
						fileWriter.close();
					} catch (Exception e) {
					} catch (Error er) {
					}
	            }
	        }
		}
	}
	
	/**
	 * Writes three lines per entry (month, day, name), with no version line and no flag, matching
	 * readBirthdayList.
	 */
	private static void writeBirthdayList(Context context, List<Day> list, String filename) {
		
		File file = ExternalStorage.getFile(context, filename);
		if (file != null) {
			
			FileWriter fileWriter = null;
			try {
				
				fileWriter = new FileWriter(file);
				for(Day day : list) {
					
					fileWriter.write(day.month+"\n");
					fileWriter.write(day.day+"\n");
					fileWriter.write(day.name+"\n");
				}
	        } catch (IOException e) {
			} catch (Exception e) {
			} catch (Error er) {
	        } finally {
	        	
	            if (fileWriter != null) {
					try {
						
						fileWriter.close();
					} catch (Exception e) {
					} catch (Error er) {
					}
	            }
	        }
		}
	}

	/**
	 * The filename is denomination, then "-" plus country when country is non-empty, then year and
	 * ".txt". For example, "jewish" with country "de" gives "jewish-de" + year + ".txt". It must
	 * match readReligiousHolidayList.
	 */
	public static void writeReligiousHolidayList(Context context, List<Day> list, String denomination, String country, int year) {
		
		if (country.isEmpty()) writeHolidayList(context, list, religiousFilenameBeginning+denomination+year+textFilenameEnding);
		else writeHolidayList(context, list, religiousFilenameBeginning+denomination+"-"+country+year+textFilenameEnding);
	}
		
	public static void writePublicHolidayList(Context context, List<Day> list, String country, int year) {
		
		writeHolidayList(context, list, publicFilenameBeginning+country+year+textFilenameEnding);
	}
	
	/**
	 * This per-year file is read back only while it is newer than the custom script; see
	 * readCustomHolidayList.
	 */
	public static void writeCustomHolidayList(Context context, List<Day> list, int year) {
		
		writeHolidayList(context, list, customFilenameBeginning+year+textFilenameEnding);
	}
	
	public static void writeBirthdayList(Context context, List<Day> list, int year) {
		
		writeBirthdayList(context, list, birthdaysFilenameBeginning+year+textFilenameEnding);
	}

	/**
	 * Parses the layout written by writeHolidayList. A missing or null file gives an empty list.
	 */
	private static List<Day> readHolidayList(Context context, String filename) {

		List<Day> list = new ArrayList<>();
		File file = ExternalStorage.getFile(context, filename);
		if (file != null && file.exists()) {

			BufferedReader bufferedReader = null;
			try {

				bufferedReader = new BufferedReader(new FileReader(file));
				// A differing version, or a first line that is null or not a number, ends the read
				// with an empty list. The NumberFormatException from parseInt lands in the same
				// Exception handler.
				if (Integer.parseInt(bufferedReader.readLine()) != holidayCodeVersion) {

					throw new Exception(); // caught by Exception handler
				}
				
				String monthString = bufferedReader.readLine();
				// Reads four lines per entry. If the file ends mid-entry or a number fails to
				// parse, the exception stops the loop and the entries already added are returned.
				while(monthString != null) {

					int month = Integer.parseInt(monthString);
					int day = Integer.parseInt(bufferedReader.readLine());
					String name = bufferedReader.readLine();
					// Any stored value other than 1 reads as false.
					boolean flag = 1 == Integer.parseInt(bufferedReader.readLine());
					list.add(new Day(month, day, name, flag));
					
					monthString = bufferedReader.readLine();
				}
			} catch (IOException e) {
			} catch (Exception e) {
			} catch (Error er) {
			} finally {
				
				if (bufferedReader != null) {
					try {
	
						bufferedReader.close();
					} catch (Exception e) {
					} catch (Error er) {
					}
				}
			}
		}
		return list;
	}

	/**
	 * Parses three lines per entry. As with holiday lists, a truncated or malformed file returns
	 * only the entries parsed before the failure.
	 */
	private static List<Day> readBirthdayList(Context context, String filename) {

		List<Day> list = new ArrayList<>();
		File file = ExternalStorage.getFile(context, filename);
		if (file != null && file.exists()) {

			BufferedReader bufferedReader = null;
			try {

				bufferedReader = new BufferedReader(new FileReader(file));
				String monthString = bufferedReader.readLine();
				while (monthString != null) {

					int month = Integer.parseInt(monthString);
					int day = Integer.parseInt(bufferedReader.readLine());
					String name = bufferedReader.readLine();
					list.add(new Day(month, day, name));
					monthString = bufferedReader.readLine();
				}
			} catch (IOException e) {
			} catch (Exception e) {
			} catch (Error er) {
			} finally {
				
				if (bufferedReader != null) {
					try {
	
						bufferedReader.close();
					} catch (Exception e) {
					} catch (Error er) {
					}
				}
			}
		}
		return list;
	}

	public static List<Day> readReligiousHolidayList(Context context, String denomination, String country, int year) {
		
		if (country.isEmpty()) return readHolidayList(context, religiousFilenameBeginning+denomination+year+textFilenameEnding);
		else return readHolidayList(context, religiousFilenameBeginning+denomination+"-"+country+year+textFilenameEnding);
	}
		
	public static List<Day> readPublicHolidayList(Context context, String country, int year) {
		
		return readHolidayList(context, publicFilenameBeginning+country+year+textFilenameEnding);
	}
	
	/**
	 * Returns the cached list only if the year's text file exists and was modified strictly after
	 * custom.js. Editing the script therefore invalidates every year's cache, and an equal
	 * timestamp counts as stale. If custom.js does not exist, File.lastModified gives 0, so any
	 * existing text file counts.
	 */
	public static List<Day> readCustomHolidayList(Context context, int year) {
		
		File jsFile = ExternalStorage.getFile(context, customJSFilename);
		File txtFile = ExternalStorage.getFile(context, customFilenameBeginning+year+textFilenameEnding);
		if (jsFile == null || txtFile == null || !txtFile.exists() || txtFile.lastModified() <= jsFile.lastModified()) return new ArrayList<>();
		else return readHolidayList(context, customFilenameBeginning+year+textFilenameEnding);
	}
	
	/**
	 * Uses the same freshness rule as readCustomHolidayList, against birthdays.js.
	 */
	public static List<Day> readBirthdayList(Context context, int year) {
		
		File jsFile = ExternalStorage.getFile(context, birthdaysJSFilename);
		File txtFile = ExternalStorage.getFile(context, birthdaysFilenameBeginning+year+textFilenameEnding);
		if (jsFile == null || txtFile == null || !txtFile.exists() || txtFile.lastModified() <= jsFile.lastModified()) return new ArrayList<>();
		else return readBirthdayList(context, birthdaysFilenameBeginning+year+textFilenameEnding);
	}

	/**
	 * Folds entries that share a month and day into the earliest one. Example: [Holiday "A" 1/1
	 * unflagged, Birthday "Bob" 1/1, Holiday "C" 1/1 flagged]. For A, Bob adds " | Bob" to subName
	 * and C adds " | C" to name and sets flag. Positions 2 and 3 are marked deleted, and the
	 * result is a HolidayBirthday with name "A | C", subName "Bob" and flag true.
	 */
	public static boolean mergeHolidayBirthdayCollisions(List<Day> list) {
		
		List<Day> newList = new ArrayList<>();
		// Holds the 1-based positions of entries already merged into an earlier one, so they are
		// not output again.
		Set<Integer> deletedDays = new HashSet<>();
		int loop1Index = 0;
		for(Day day1 : list) {
			
			// The pre-increment makes positions 1-based. The "> 0" test is always true and only
			// carries the increment, which must happen even for skipped entries.
			if (++loop1Index > 0 && !deletedDays.contains(loop1Index)) {
			
				int loop2Index = 0;
				boolean match = false;
				StringBuilder name = new StringBuilder(1000);
				StringBuilder subName = new StringBuilder(1000);
				boolean flag = false;
				for(Day day2 : list) {
				
					// Only later positions on the same date are merged, so each group is handled
					// once, by its first member.
					if (++loop2Index > loop1Index && day1.month == day2.month && day1.day == day2.day) {
						
						switch(day2.type) {
							
							// Holiday names collect in name and birthday names in subName, each
							// prefixed by the separator; flag ORs over all merged holidays.
							case Holiday: flag |= day2.flag;
							
										  name.append(separator);
										  name.append(day2.name);
										  break;
									
							case Birthday: subName.append(separator);
										   subName.append(day2.name);
										   break;
									
							case HolidayBirthday: flag |= day2.flag;
							
												  name.append(separator);
												  name.append(day2.name);
												  subName.append(separator);
												  subName.append(day2.subName);
												  break;
									
							default: break;
						}
						deletedDays.add(loop2Index);
						match = true;
					}
				}
				
				// Without a match the entry is copied unchanged. With a match, the result becomes
				// a HolidayBirthday if any birthday name is involved; otherwise it stays a
				// Holiday.
				if (match) {
					
					switch(day1.type) {
					
						case Holiday: flag |= day1.flag;
					
									  if (subName.length() == 0) {
									  
										  newList.add(new Day(day1.month, day1.day, day1.name+name.toString(), flag));
									  }
									  else {
										
										  newList.add(new Day(day1.month, day1.day, day1.name+name.toString(), subName.substring(separator.length()), flag));
									  }
									  break;
								
						// For a birthday first, any joined holiday names lose their leading
						// separator and become the name, while the birthday names become the
						// subName. flag comes only from the joined holidays.
						case Birthday: if (name.length() == 0) {
									   
									  	   newList.add(new Day(day1.month, day1.day, day1.name+subName.toString()));
								   }
									   else {
										   
										   newList.add(new Day(day1.month, day1.day, name.substring(separator.length()), day1.name+subName.toString(), flag));
									   }
									   break;
								
						case HolidayBirthday: flag |= day1.flag;
					
											  newList.add(new Day(day1.month, day1.day, day1.name+name.toString(), day1.subName+subName.toString(), flag));
											  break;
								
						default: break;
					}
				}
				else newList.add(day1);
			}
		}
		
		// The caller's list is replaced in place only when at least one merge happened; the return
		// value says whether it did.
		if (deletedDays.size() > 0) {

			list.clear();
			list.addAll(newList);
			return true;
		}
		return false;
	}

	/**
	 * Returns true if any Holiday or HolidayBirthday entry on that date has its flag set. A null
	 * list returns false, and Birthday entries never count.
	 */
	public static boolean isMajorHoliday(List<Day> allYearDates, int month, int day) {
		
		boolean flag = false;
		if (allYearDates != null) {
			
			for(Day someDay : allYearDates) {
				
				flag |= (someDay.type == Type.Holiday || someDay.type == Type.HolidayBirthday) && someDay.month == month && someDay.day == day && someDay.flag;
			}
		}
		return flag;
	}
	
	/**
	 * Drops repeated " | "-separated names and keeps the first occurrence order, e.g. "A | B | A"
	 * becomes "A | B".
	 */
	private static String removeRedundancy(String string) {
		
		List<String> names = new ArrayList<>();
		int index = string.indexOf(separator);
		// A separator at position 0 stops the split, leaving the rest as one name.
		while (index > 0) {
			
			String name = string.substring(0, index);
			if (!names.contains(name)) names.add(name);
			string = string.substring(index+separator.length());
			index = string.indexOf(separator);
		}
		// Adds the text after the last separator, or the whole string when there is none.
		if (!names.contains(string)) names.add(string);
		
		// reconstruct
		StringBuilder newString = new StringBuilder(1000);
		for(String name : names) {

			newString.append(separator);
			newString.append(name);
		}
		// Strips the separator added before the first name.
		return newString.substring(separator.length());
	}
	
	/**
	 * Newlines become spaces so the name stays on one line in list files. Repeated " | " names are
	 * collapsed.
	 */
	public Day(int month, int day, String name, boolean flag) {
		
		this.type = Type.Holiday;
		this.month = month;
		this.day = day;
		this.name = removeRedundancy(name.replaceAll("\n", " "));
		this.subName = "";
		this.flag = flag;
	}
	
	/**
	 * Birthday names get no duplicate removal, and flag is always false.
	 */
	public Day(int month, int day, String name) {
		
		this.type = Type.Birthday;
		this.month = month;
		this.day = day;
		this.name = name.replaceAll("\n", " ");
		this.subName = "";
		this.flag = false;
	}
	
	/**
	 * Only name is de-duplicated; subName just has its newlines replaced.
	 */
	public Day(int month, int day, String name, String subName, boolean flag) {
		
		this.type = Type.HolidayBirthday;
		this.month = month;
		this.day = day;
		this.name = removeRedundancy(name.replaceAll("\n", " "));
		this.subName = subName.replaceAll("\n", " ");
		this.flag = flag;
	}
}
