/*
 * Runs on its own thread and copies a process output stream line by line into a new file that
 * replaces any existing one. Each line is passed to partenza.putlog with the Type tag, so the file
 * and the log receive the same text.
 */
package dornebex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class streamToFile extends Thread 
{
	private InputStream is;
	private String Type;
	private String szFile;

	public streamToFile(InputStream is,String Type,String szFile) 
	{
		this.is = is;
		this.Type = Type;
		this.szFile = szFile;
	}

	/* Copies each line of the stream to the file, with its line break, and logs it */
	public void run() 
	{
		File miofile = new File(szFile);

		// Deleting and then recreating the file ensures nothing from an earlier run is left.
		if (miofile.exists())
			miofile.delete();

		try
		{
			miofile.createNewFile();
			FileWriter output = new FileWriter(szFile);
			
			String Line = null;
	
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			while ((Line = br.readLine()) != null)
			{
				for (int i=0;i<Line.length();i++)
					output.write(Line.charAt(i));
				// The line break is always the platform's separator, so "\n" or "\r\n" endings in
				// the stream are both rewritten to it.
				output.write(System.getProperty("line.separator"));
				partenza.putlog(Type + " > " + Line);
			}
		    output.close();
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}
}
