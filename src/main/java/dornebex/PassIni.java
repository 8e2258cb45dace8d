/*
 * Reads and edits INI-style text files made of [section] headers, key=value lines and ';' comment
 * lines. Reads go through LeggiSezioneDaFile, which loads one section into the shared static table
 * m_arValore. getIniString, getIniInt, getKeys and getAll then look in that table, so each read
 * reparses the file and replaces whatever the previous read loaded. Writers load the whole file
 * with fileToStringBuffer, rebuild it line by line or by splicing text, and write it back with
 * stringToFile or stringBufferToFile. Most writers first set the shared TERMINATOR from
 * DeterminaTerminatore, so LineTokenizer splits on the file's own line ending and rewritten lines
 * keep it.
 */
package dornebex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class PassIni {
	/**
	 * Keys of the last section loaded by LeggiSezioneDaFile, upper-cased and trimmed, mapped to
	 * trimmed values. It stays null until the first read creates it, and every later read clears
	 * it and fills it again.
	 */
	private static Hashtable m_arValore;

	public PassIni() {
	} 

	public static final char BEGIN_COMMENT = ';';
	public static final char BEGIN_SECTION = '['; 
	public static final char END_SECTION = ']';
	public static final char ASSIGNMENT = '=';
	/**
	 * Starts as the platform line separator. Each writer that calls DeterminaTerminatore
	 * overwrites it, and for a missing or empty file that call hands back the current value, so
	 * the ending found in one file carries over to calls on later files.
	 */
	private static String TERMINATOR = System.getProperty("line.separator");
	
	/**
	 * The key is upper-cased because LeggiSezioneDaFile stored keys that way. A missing key or a
	 * value that is not an integer gives the default, e.g. "12" gives 12 and "12a" gives iDefault.
	 */
	private static int getIniInt(String sKey, int iDefault) {
		int value; sKey = sKey.toUpperCase(); 
		String s = (String)m_arValore.get(sKey);
		if (s == null)
			value = iDefault;
		else {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				value = iDefault;
			}
		}
		return value;

	}

	/**
	 * Builds a map from each name returned by getSections to a map of that section's keys and
	 * values. Keys come out upper-cased because getKeys returns the table's keys. Each key's value
	 * is read by a fresh getIniString call, which reparses the file. With duplicate section names
	 * the map has one entry, filled from the first occurrence in the file.
	 */
	public static HashMap getAll(String file) {
		HashMap value = new HashMap();
		String[] sections = getSections(file);
		
		for (int i = 0; i < sections.length; i++) {
			HashMap couples = new HashMap();
			String[] keys = getKeys(file, sections[i]);
			for (int j = 0; j < keys.length; j++) {
				couples.put(keys[j], getIniString(file, sections[i], keys[j], ""));
			}
			value.put(sections[i], couples);
		}
		return value;
	}
	
	/**
	 * Reads through FileReader one char at a time, so the platform default charset applies. An
	 * IOException during the read is only printed, and whatever was read up to that point is
	 * returned.
	 */
	private static StringBuffer fileToStringBuffer(String file)
	throws FileNotFoundException {
		File ini = new File(file);
		if (!ini.exists()) {
			throw new FileNotFoundException();
		}
		
		BufferedReader input = new BufferedReader(new FileReader(ini));
		int b;
		StringBuffer cache = new StringBuffer();
		try {
			while ((b = input.read()) != -1)
				cache.append((char)b);
		
			
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return cache;
		
	} 
	private static String fileToString(String file)
	throws FileNotFoundException {
		
		return fileToStringBuffer(file).toString();

	}
	/**
	 * Char scan with four states. In state 0 text outside brackets is copied, in state 1 a name
	 * is collected, in state 2 the name is checked, and in state 3 the matching section is skipped
	 * up to the next '['. The check trims the name and ignores case.
	 * A missing file is logged and nothing is written.
	 */
	public static void deleteSection3 (String file, String section)
	{		
		// Logs the request through partenza.putlog before anything is read.
		partenza.putlog ("Sezione da eliminare: " + section + ";");
		String cache;
		
		try {
			cache = fileToString (file);
			
		} catch (FileNotFoundException e) {
			partenza.putlog ("Errore deletesection3: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		StringBuffer output = new StringBuffer();
		int state = 0;
		StringBuffer s = new StringBuffer();
		boolean found = false;
		for (int i = 0; (!found) && i < cache.length(); i++) {
			char ch = cache.charAt(i);
			switch (state) {
			case 0:
				if (ch == '[')
					state = 1;
				else
					output.append(ch);
				break;
			case 1:
				if (ch == ']')
					state = 2;
				else
					s.append(ch);
				break;
			case 2:
				String se = s.toString();
				se = se.trim();
				
				
				// The char after the header is looked at again: in state 3 the matching section
				// is left out up to the next header, in state 0 the others are copied.
				i--;
				if (se.equalsIgnoreCase(section))
					{ 
					state = 3;
					}
				else{
					// A kept header is written back with its untrimmed name, so its original
					// spacing survives.
					output.append('[' + s.toString() + ']');
					state = 0;
				}
				s = new StringBuffer();
				break;
			case 3:
				if (ch == '[')
					state = 1;
				break;
			}
		}
		
		// The file is rewritten even when no section matched.
		stringToFile (output.toString(), file);
	}
	
	public static void putIniString(String file,String section, String key, String value) {
		// A null value is rejected before anything is logged or written, because the rewritten
		// line would otherwise contain "null".
		if (value == null) throw new NullPointerException();
		partenza.putlog("putinistring file =" + file + " section =" + section + " key =" + key + " value =" + value);
		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;
		// Creating a missing file first lets a key be added to a file that does not exist yet.
		createFile (file);
		StringBuffer cache = null;

		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			// The file was just created, so this is reached only if creation failed; nothing is
			// written then.
			return;
		}
		StringBuffer output = new StringBuffer(cache.length());
		LineTokenizer tokenizer = new LineTokenizer(cache,TERMINATOR);
		String line;
		String s = '[' + section + ']';
		// State 0 is before the target section, 1 is inside it, and 2 means the key has been
		// written and the rest is copied.
		int state = 0;
		while ((line = tokenizer.getLineWithoutSpaces()) != null) {
			// Blank and comment lines are copied in every state, so they never trigger the insert
			// or the match below.
			if (line.length() == 0 || line.charAt(0) == BEGIN_COMMENT) {
				output.append(line + TERMINATOR);
			} else {
				switch (state) {
				case 0:
					if (line.equalsIgnoreCase(s)) {
						output.append(s + TERMINATOR);
						state = 1;
					} else
					{
						output.append(line + TERMINATOR);
					}
					break;
				case 1:
					// The key was not in the section, so it is inserted just before the next
					// header, which places it at the end of the section.
					if (line.charAt(0) == BEGIN_SECTION) {
						String newLine = key + ASSIGNMENT + value;
						output.append(newLine + TERMINATOR);
						output.append(line + TERMINATOR);
						state = 2;
					} else {
						int index = line.indexOf(ASSIGNMENT);
						if (index != -1) {
							String k = line.substring(0, index).trim();
							k = k.toUpperCase();
							
							// Only the first matching line is replaced, and the key is written
							// with the caller's spelling; later duplicates are copied by state 2
							// unchanged.
							if (k.equalsIgnoreCase(key.toUpperCase())) {
								String newLine = key + ASSIGNMENT + value;
								output.append(newLine + TERMINATOR);
								state = 2;
							} else
							{
								output.append(line + TERMINATOR);
							}
						} else
							output.append(line + TERMINATOR);
					}
					break;

				case 2:
					output.append(line + TERMINATOR);
				}

			}
		}
		// State 0 at the end means the section was never found, so the header and the key are
		// appended at the end of the file. State 1 means the section ran to the end of the file
		// without the key. Example: "[A]\nx=1\n[B]\n" with B, y, 2 ends in state 1 and becomes
		// "[A]\nx=1\n[B]\ny=2\n".
		if (state == 0) {
			String newSection = '[' + section + ']';
			output.append(newSection + TERMINATOR);
			String newLine = key + ASSIGNMENT + value;
			output.append(newLine + TERMINATOR);
		} else if (state == 1) {
			String newLine = key + ASSIGNMENT + value;
			output.append(newLine + TERMINATOR);
		}
		try {
			stringBufferToFile(output, file);
		} catch (IOException e) {
			// A write failure is only printed; the caller is not told.
			e.printStackTrace();
		}
	}

	public static int getIniInt(String file, String section, String key, int defaultValue) 
	{	
		// When the file or section is missing the table is left empty, so the lookup falls back to
		// defaultValue.
		LeggiSezioneDaFile(file, section);		
		return getIniInt(key, defaultValue);
	}
	
	public static String getIniString(String file,String section, String key, String defaultValue)
	{
		LeggiSezioneDaFile(file, section);		
		return getIniString (key, defaultValue);
	}

	private static String getIniString(String key, String defaultValue) {
		key = key.toUpperCase();
		String value = (String)m_arValore.get(key);
		if (value == null)
			return defaultValue;
		else return value;
	}
	
	/**
	 * Returns false only when the file exists but the section was not found; a missing file leaves
	 * it true. The shown callers ignore the result and use m_arValore.
	 */
	private static boolean LeggiSezioneDaFile(String sFile, String sSection)	
	{	
		BufferedReader reader = null;		
		FileReader file_reader = null;		
		if (m_arValore == null)			
			m_arValore = new Hashtable(10);		
		// The table is shared between calls, so entries from the previously loaded section must be
		// removed first.
		if (!m_arValore.isEmpty())			
			m_arValore.clear();
		boolean bSiNo = true;		
		File pFile = new File(sFile);		
		try 
		{			
			if (pFile.exists()) 
			{				
				file_reader = new FileReader(pFile);				
				reader = new BufferedReader(file_reader);				
				String sLine,					
					sVoce = "",					
					sValore = "";				
				int iTokenPos;				
				int iStato = 0;
				// reading stops at end of file or at the section after the wanted one
				lettura:
				while ((sLine = reader.readLine()) != null) 
				{					
					sLine = sLine.trim();					
					if (sLine.length() == 0 || sLine.charAt(0) == BEGIN_COMMENT) 
						continue;					
					switch (iStato) 
					{						
						case 0:
						{	
														
							// A line of two chars or fewer is never taken as a header, so "[]"
							// does not match an empty section name.
							if (sLine.length() > 2 && 							
								sLine.charAt(0) == '[' &&
								sLine.charAt(sLine.length()-1) == ']')								
							{	
								sLine = sLine.substring(1,sLine.length() - 1).trim();								
									
								// Only the first section with a matching name is read, because
								// reading stops at the next header.
								if (sLine.compareToIgnoreCase(sSection) == 0) 	
								{									
									iStato = 1;
								}
							}							
							break;						
						}
						default:
                        {							
							if (sLine.charAt(0) != BEGIN_SECTION) 
							{								
								iTokenPos = sLine.indexOf(ASSIGNMENT);								
								if (iTokenPos != -1) 
								{									
									// The split is at the first '=', so "url=a=b" gives key URL
									// and value "a=b". A later duplicate key overwrites the
									// earlier one, and lines with no '=' are skipped.
									sVoce = sLine.substring(0, iTokenPos);									
									sValore = sLine.substring(iTokenPos + 1);									
									sVoce = sVoce.trim();									
									sValore = sValore.trim();								
									sVoce = sVoce.toUpperCase();									
									m_arValore.put(sVoce, sValore);								
								}
							} else
								{								
								    break lettura; 
								}
							break;
						}
					}
				}
				reader.close();								
				if (iStato == 1) 								
					bSiNo = true;								
				else								
					bSiNo = false;	
	
			}
		} catch (IOException e)
		{			
			e.printStackTrace();		
		} finally 
		{			
			reader = null;			
			file_reader = null;		
		}		
		return bSiNo;	
	}
		
	/**
	 * Drops leading spaces and tabs one at a time and then trims both ends, e.g. "\t a=b \t" gives
	 * "a=b". An empty or all-blank line gives "".
	 */
	private static String removeLeadingWhiteSpace(String sLine) {		
		boolean bStop = false;		
		
		while (!bStop)
		{
			if (sLine.length() == 0)
			{			
				bStop = true;		
			} 
			else 
			{			
				char ch = sLine.charAt(0);		
				if (ch == ' ' || ch == '\t') 
					sLine = sLine.substring(1); 	
				else 
				{			
					return sLine.trim();
				}			
			}
		}		
		return "";
	}
	
	
	public static String[] getTokenSection (String file)
	{
		String[] sessions = new String[128];
		File ini = new File(file);
		if (!ini.exists())
			return null;
		
		FileReader input = null;
		int b;
		StringBuffer cache = new StringBuffer();
		try {
			input = new FileReader(ini);
			while ((b = input.read()) != -1)
				cache.append((char)b);
		
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int i;
		for (i=0; i < 128; i++)
		{
			int index = cache.toString().toUpperCase().indexOf("[Sezione_");
			if (index == -1)
				break;
			else
			{
				sessions [i] = new String ("Esempio");
			}
		}		
		String value[] = new String[i];
		for (int j=0; j < value.length; j++)
		{
			value[j] = sessions[j];
		}
		
		return value;		
	}
	
	/**
	 * Drops the matching header and the key lines under it, up to the next header, which is kept.
	 * The header line is compared trimmed and case-insensitively with "[section]". When nothing
	 * matches, every line is copied and the file is still rewritten.
	 */
	public static void deleteSection(String file, String section) 
	{
		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;
		StringBuffer cache;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return;
		}
		
		StringBuffer output = new StringBuffer(cache.length());
		LineTokenizer lineTokenizer = new LineTokenizer(cache,TERMINATOR) ;
		String line;
		
		String s = '[' + section + ']';
		boolean bIsInBlocco = false;
		while ((line = lineTokenizer.getLine()) != null) 
        {
			String lineWithoutSpaces = line.trim();
			// This branch runs before the block check, so blank and comment lines inside the
			// removed section are kept.
			if (lineWithoutSpaces.length() == 0 || 
				lineWithoutSpaces.charAt(0) == BEGIN_COMMENT )
			{
				output.append(line + TERMINATOR);
			}
			else
			{
				if (bIsInBlocco)
				{
					if (lineWithoutSpaces.charAt(0) == BEGIN_SECTION)					
					{
						output.append(line + TERMINATOR);
						// After the following header is copied, the loop below copies the
						// remaining lines without looking at them.
						break;
					}
				}
				else
				{
					if (lineWithoutSpaces.compareToIgnoreCase(s) == 0) 
					{
						bIsInBlocco = true;				
					}
					else
					{
						output.append(line + TERMINATOR);
					}
				}
			}
		}		
		
		while ((line = lineTokenizer.getLine()) != null) 
        {		
			output.append(line + TERMINATOR);
		}
		try {
			stringBufferToFile(output, file);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Cuts the section out as text. The header is found case-sensitively and must be written
	 * exactly "[section]". A missing file returns false; a header that is not found returns true
	 * and writes nothing.
	 */
	public static boolean deleteSection2 (String file, String section) 
	{
		
		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;
		StringBuffer cache;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return false;
		}		
		
		String token = "[" + section + "]";
		
		int beginSection = cache.indexOf(token);		
		if (beginSection == -1)
				return true;


		// Skips the header and one terminator, so the search for the next '[' starts inside the
		// section's body.
		int begin	   = beginSection + token.length() + TERMINATOR.length() ;		
		int endSection = cache.indexOf("[", begin);
		
		int position; 
		
		if (endSection == -1)
			position = cache.length();
		else
		{
			// The cut ends just before the terminator that precedes the next '['. Example with
			// "\n": in "[A]\nx=1\n[B]\n", removing A gives beginSection 0, begin 4, endSection 8
			// and position 7, which leaves "\n[B]\n". When no later '[' exists, everything to the
			// end is removed.
			position = (endSection - TERMINATOR.length()) ;
		}
		cache.replace (beginSection, position, "");
				
		
		stringToFile(cache.toString(), file);	
		return true;

	}
	
      
	
	/**
	 * Uses the same three states as putIniString, but the matching key line is left out instead of
	 * replaced. A missing or empty file returns without writing.
	 */
	public static void deleteKey2 (String file, String section, String key)
	{
		StringBuffer cache = null;
		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;

		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
		}
		if (cache == null || cache.length() == 0)
			return;
		StringBuffer output = new StringBuffer(cache.length());
		LineTokenizer tokenizer = new LineTokenizer(cache,TERMINATOR);
		String line;
		String s = '[' + section + ']';
		int state = 0;
		while ((line = tokenizer.getLineWithoutSpaces()) != null) 
		{
			if (line.length() == 0 || line.charAt(0) == BEGIN_COMMENT) 
			{
				output.append(line + TERMINATOR);
			} 
			else 
			{				
				switch (state) {
				case 0:
					if (line.equalsIgnoreCase(s)) 
					{						
						output.append(s + TERMINATOR);
						state = 1;
					} 
					else					
					{						
						output.append(line + TERMINATOR);
					}
					break;
				case 1:
					if (line.charAt(0) == BEGIN_SECTION)
					{
						output.append(line + TERMINATOR);
						state = 2;
										
					} 
					else 
					{
						int index = line.indexOf(ASSIGNMENT);
						if (index != -1) 
						{
							String k = line.substring(0, index).trim();
							k = k.toUpperCase();
							
							if (k.equalsIgnoreCase(key.toUpperCase())) 
							{
								// Only the first matching key line is dropped; state 2 copies
								// everything after it, later duplicates included.
								state = 2;
							} 
							else
							{								
								output.append(line + TERMINATOR);
							}
						} else
							output.append(line + TERMINATOR);
					}
					break;

				case 2:
					output.append(line + TERMINATOR);
				}
			}
			
		}
		try {
			stringBufferToFile(output, file);
		} catch (IOException e) {
			// A write failure is reported to the user in a Swing error dialog instead of being
			// thrown.
			JOptionPane.showMessageDialog(
					null,
					"Impossibile scrivere sul file di configurazione",
					"Attenzione",
					JOptionPane.ERROR_MESSAGE);
		}				
		
	}
	
	public static void deleteKey3 (String file, String section, String key)
	{
		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;
		StringBuffer cache;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return;
		}
		
		StringBuffer output = new StringBuffer(cache.length());
		LineTokenizer lineTokenizer = new LineTokenizer(cache,TERMINATOR) ;
		String line, lineTrim;
		int state = 0;
		while ((line = lineTokenizer.getLine ()) != null) 
        {
			lineTrim = line.trim();
			
			switch (state)
			{
				case 0:
					
					// A trimmed line of two chars or fewer cannot hold a header with a name, so it
					// is copied without being checked.
					if (lineTrim.length() <= 2)
						{
						
						output.append (line + TERMINATOR);
						continue;
						}

					if (lineTrim.charAt (0) == BEGIN_SECTION &&
						lineTrim.charAt  (lineTrim.length() -1) == END_SECTION)
					{
						String s = lineTrim.substring(1, lineTrim.length() - 1).trim();								
						
						if (s.equalsIgnoreCase(section))								
						{									
							output.append (line + TERMINATOR);
							state = 1;
						}
						else
						{
							
							output.append (line + TERMINATOR);
							
						}
					}
					else
					{
						
						output.append (line + TERMINATOR);
						
					}
					break;

				case 1:
					// The section's lines are copied but for the key's; from the next header
					// on, state 3 copies everything.
					if (lineTrim.length() > 0 && lineTrim.charAt(0) == BEGIN_SECTION)
						state = 3;
					else if (lineTrim.indexOf(ASSIGNMENT) != -1 &&
							lineTrim.substring(0, lineTrim.indexOf(ASSIGNMENT)).trim().equalsIgnoreCase(key))
						break;
				// Case 1 falls through to here, so every section line that did not hit the break
				// is appended. Every line in the section with the key is dropped, not just the
				// first.
				case 3:
					output.append (line + TERMINATOR);
			}
		}
		
		stringToFile (output.toString(), file);
	}
	
	/**
	 * Removes the key's line through its terminator, taking the first line of the section that
	 * starts with the key and '='. Section and key match ignoring case.
	 */
	public static void deleteKey (String file, String section, String key)
	{		
		StringBuffer cache = null;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return;
		}
		if (cache == null || cache.length() == 0)
			return;
		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;
		// The header and the text are both upper-cased, which makes the section search
		// case-insensitive. The header must still be exactly "[section]" with no inner spaces.
		String token = "[" + section.toUpperCase() + "]";
		
		int beginSection = cache.toString().toUpperCase().indexOf(token);
		if (beginSection == -1)
		{
		}
		else
		{				
			// The key search starts after the header and one terminator.
			int begin	   = beginSection + token.length() + TERMINATOR.length() ;			
			
				// The key counts only at the start of one of the section's lines, before '=':
				// a header found first means the section has no such key.
				Matcher m = Pattern.compile("(?m)^[ \\t]*(\\[|" + Pattern.quote(key.toUpperCase()) + "[ \\t]*=)")
						.matcher(cache.toString().toUpperCase());
				// Example: for key "port" and the text "[A]\nHOST=x\n  port = 8\n", the
				// upper-cased line "  PORT = 8" matches, and beginKey is the start of that line,
				// indentation included. The search start is clamped so a header at the very end of
				// the file does not go past the text.
				int beginKey = (m.find(Math.min(begin, cache.length())) && m.group(1).charAt(0) != BEGIN_SECTION) ? m.start() : -1;
				if (beginKey == -1)
				{
				}
				else
				{
						int terminatorIndex = cache.indexOf (TERMINATOR, beginKey);						
						// When the key's line has no terminator after it, everything from the line
						// to the end of the file is removed.
						cache.replace (beginKey, (terminatorIndex == -1) ? cache.length() : (terminatorIndex + TERMINATOR.length()), "");					
				}
		}
		try {
			// The file is written back even when the section or the key was not found.
			stringBufferToFile(cache, file);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(
					null,
					"Impossibile scrivere sul file di configurazione",
					"Attenzione",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Drops the first matching header and every line under it, blank and comment lines included,
	 * up to the next header. That header and everything after it are copied, so a later section
	 * with the same name is kept.
	 */
	public static void deleteSection4 (String file, String section) 
	{
		

		TERMINATOR = DeterminaTerminatore(file, TERMINATOR) ;
		StringBuffer cache;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return;
		}		
		
		StringBuffer output = new StringBuffer(cache.length());
		LineTokenizer lineTokenizer = new LineTokenizer(cache,TERMINATOR) ;
		String line, lineTrim;
		int state = 0;
		while ((line = lineTokenizer.getLine ()) != null) 
        {
			
			lineTrim = line.trim();
			
			switch (state)
			{				
				case 0:
					if (lineTrim.length() <= 2)
					{
						output.append (line + TERMINATOR);
						continue;
					}

					if (lineTrim.charAt (0) == BEGIN_SECTION &&
						lineTrim.charAt  (lineTrim.length() -1) == END_SECTION)
					{
						String s = lineTrim.substring(1, lineTrim.length() - 1).trim();								
						
						if (s.equalsIgnoreCase(section))								
						{									
							state = 1;
						}
						else
						{
							output.append (line + TERMINATOR);
						}
					}
					else
					{
						output.append (line + TERMINATOR);
					}					
					break;
					
				case 1:
					if (lineTrim.length() > 0 && lineTrim.charAt(0) == BEGIN_SECTION)
					{
						output.append(line + TERMINATOR);
						state = 3;
					}
					break;
					
				case 3:											
							output.append(line + TERMINATOR);
			}
		}
		
		stringToFile (output.toString(), file);
	}
	
	
	public static String [] enumera (String file)
	{
		String s[] = getTokenSection (file);
		
		for (int i =0; i < s.length; i++)
		{
			
		}
		return null;
	}
	
	
	/**
	 * Returns the same names in the same way as getSections.
	 */
	public static String[] getSections2(String file) 
	{
		StringBuffer cache;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return new String[0];
		}
		
		ArrayList	arrayList = new ArrayList();
		StringBuffer sezione_attuale_sb = new StringBuffer();
		int state = 0; 		
		for (int i = 0; i < cache.length(); i++) {
			char ch = cache.charAt(i);			
			switch (state) {
			
			case 0:
				if (ch == '[')
				{
					state = 1;
				}
				break;
				
			case 1:
				if (ch == ']')
				{
					arrayList.add(sezione_attuale_sb.toString());
					sezione_attuale_sb = new StringBuffer();
					state = 0;
				} 
				else if (ch > 32)
				{
					sezione_attuale_sb.append(ch);
				}
				break;
			}
		}
		
		String value[] = new String[arrayList.size()];
		value = (String [])arrayList.toArray(value);
		return value;
	}
	
	/**
	 * Scans chars rather than lines. Every '[' ... ']' pair counts, including one inside a value
	 * or a comment, e.g. "a=[x]" adds "x". Chars with codes up to 32, such as spaces and tabs, are
	 * dropped from names, so "[My Sec]" gives "MySec". Duplicates are listed each time, an
	 * unclosed '[' at the end adds nothing, and a missing file gives an empty array.
	 */
	public static String[] getSections(String file) {
		StringBuffer cache;
		try {
			cache = fileToStringBuffer(file);
		} catch (FileNotFoundException e) {
			return new String[0];
		}
		
		ArrayList	arrayList = new ArrayList();
		StringBuffer sezione_attuale_sb = new StringBuffer();
		int state = 0; 		
		for (int i = 0; i < cache.length(); i++) {
			char ch = cache.charAt(i);			
			switch (state) {
			
			case 0:
				if (ch == '[')
				{
					state = 1;
				}
				break;
				
			case 1:
				if (ch == ']')
				{
					arrayList.add(sezione_attuale_sb.toString());
					sezione_attuale_sb = new StringBuffer();
					state = 0;
				} 
				else if (ch > 32)
				{
					sezione_attuale_sb.append(ch);
				}
				break;
			}
		}
		String value[] = new String[arrayList.size()];
		value = (String [])arrayList.toArray(value);
		return value;
	}
	
	public static String [] getKeys(String file, String section)
	{
		LeggiSezioneDaFile(file, section);
		
		// Keys come back upper-cased and in Hashtable order, not file order. A missing file or
		// section gives an empty array.
		String [] keys = (String [])m_arValore.keySet().toArray(new String[0]);

		return keys;
		
	}
	
	private static void stringToFile(String cache, String file) {
		BufferedWriter output = null;
		try {
			// FileWriter truncates the file before the new text is written. An IOException is only
			// printed, so callers of this method are not told of a failed write.
			output = new BufferedWriter(new FileWriter(file));
			for (int i = 0; i < cache.length(); i++)
				output.write(cache.charAt(i));

			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void stringBufferToFile(StringBuffer cache, String file)
	throws IOException {
		BufferedWriter output = null;
		try {
			output = new BufferedWriter(new FileWriter(file));
			for (int i = 0; i < cache.length(); i++)
				output.write(cache.charAt(i));

			output.close();
		} catch (IOException e) {
			// Unlike stringToFile, a write failure is passed to the caller.
			throw e;
		}
	}
	
	private static String getLineTerminator() {
		return TERMINATOR;
	}

	/**
	 * Creates an empty file only when none exists; a failure is only printed.
	 */
	public static void createFile(String file) 
	{		
		File iniFile = new File(file);
		if (!iniFile.exists()) 
		{
			try {
				iniFile.createNewFile();				
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}


	// "\r\n" if the file contains a carriage return, otherwise "\n";
	// missing or empty files keep the given terminator
	public static String DeterminaTerminatore(String sFile, String sTerminatore) 
	{
		boolean	almenounzerod   = false;		
		byte cbuf[] = new byte[100];		
		File pFile = new File(sFile);
		try 
		{
			if (pFile.exists())
			{	
				InputStream is = new FileInputStream(sFile);					
				long length  = pFile.length();		    
				// The whole file is read into an array the size of the file.
				byte[] bytes = new byte[(int)length];			    
				int offset = 0;			    
				int numRead = 0;			    
				while (offset < bytes.length &&				
						(numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) 
						{				        
							offset += numRead; 				    
						}				    
				if (offset < bytes.length)
				{			        
					// A short read is thrown, caught below and printed; the scan is then skipped,
					// so "\n" is returned.
					throw new IOException("Could not completely read file "+sFile);			    
				}			    
				is.close();			    
				if (bytes.length==0) return (sTerminatore);
				for (int i=0; i< bytes.length; i++)
				{				    
					// One CR byte anywhere in the file is enough to choose "\r\n".
					if (bytes[i]==13)				    
					{					    
						almenounzerod = true;				    
					}	
				}
			}
			else
				return(sTerminatore);
		}			
		catch (IOException e) {e.printStackTrace();}
		if (almenounzerod)				
			return ("\r\n");
		else				
			return ("\n");
	}	
}
