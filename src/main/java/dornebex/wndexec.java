/*
 * Splits a command line and its "##"-separated parameters into an argument array once, in the
 * constructor. Each CommandExec method then runs that array through Runtime.exec and hands stderr
 * to an emptystream thread. Stdout goes to another emptystream thread, or to a file in the
 * redirection case. All except CommandExecNoWait wait for the process and return its exit value.
 * All return -1 if starting or waiting fails.
 */
package dornebex;

import java.io.BufferedOutputStream;

public class wndexec  {

	/**
	 * Cmds is filled once by the constructor and only read by the exec methods, so the same object
	 * can run its command more than once.
	 */
	private String[] Cmds;
	private String[] CmdUnico;
	/**
	 * env is set only by CommandExecEnv.
	 */
	private String[] env;

	public wndexec(String CommandLine,String Parameters, int iCountParam) 
	{
		String tmpStr = Parameters;

		String OSname = System.getProperty("os.name");
		partenza.putlog(OSname);

		int iStart;
		int iCountParamLocal;
		
		String [] vec;
		
		// On Linux, iCountParam counts the command plus its parameters; for example, 3 gives [cmd,
		// p1, p2]. Otherwise the command runs through cmd.exe /C, which adds two slots: [cmd.exe,
		// /C, cmd, p1, p2].
		if (OSname.indexOf("Linux") > -1)
		{
			iCountParamLocal=iCountParam;
			vec = new String[iCountParamLocal];
			vec[0] = CommandLine;
			iStart = 1;
		}
		else
		{
			iCountParamLocal = iCountParam+2;
			vec = new String[iCountParamLocal];
			mxalnat fn=new mxalnat();
			String szWinSysDir = fn.GetSystemDirectory();
			vec[0] = szWinSysDir + "\\cmd.exe";
			vec[1] = "/C";
			vec[2] = CommandLine;
			iStart = 3;
		}
		
		// Parameters are separated by "##"
		for (int i=iStart;i<iCountParamLocal;i++)
		{
			if (tmpStr.length() > 0)
			{
				int idx;
				// Leading "##" separators are dropped, so "##a" yields "a". The length check stops
				// the loop before a bare "##".
				while ((idx =tmpStr.indexOf("##"))==0 && tmpStr.length() > 2) 
				{
					tmpStr = tmpStr.substring(idx + 2);
				} 

				// the last parameter may have no "##" after it
				if (idx < 0)
					idx = tmpStr.length();

				if (idx > 0)
					vec[i] = tmpStr.substring(0,idx);

				// Trace for "a##b##c": idx 1 gives "a", leaving "b##c"; then "b", leaving "c".
				// Next indexOf is -1, so idx becomes 1, giving "c" and an empty rest.
				if (idx < tmpStr.length()-2)
					tmpStr=tmpStr.substring(idx+2);
				else
					tmpStr="";
			}
			else
			{
				// Once the parameter string is used up, every remaining slot gets "" rather than
				// null.
				vec[i]="";
			}
		}

		this.Cmds = vec;
	}
	

	public  int CommandExec() 
	{
		try 
		{
			Runtime rt = Runtime.getRuntime();

			// check
			for (int i=0;i<Cmds.length;i++)
			{
				partenza.putlog(Cmds[i]);
			}	

			Process proc = rt.exec(Cmds);
			
			// any error message?
			emptystream ErrEmpty= new emptystream(proc.getErrorStream(),"ERR");            
			
			emptystream OutEmpty= new emptystream(proc.getInputStream(),"OUT");
			
			// kick them off
			ErrEmpty.start();
			OutEmpty.start();

			// any error???
			int ExitValue = proc.waitFor();
			partenza.putlog("Exit Value: " + ExitValue);
			return ExitValue;
		} 
		catch (SecurityException se) 
		{
			partenza.putlog("Security Exception");
			se.printStackTrace();
		} 
		catch (Throwable t) 
		{
			partenza.putlog("Throwable");
			t.printStackTrace();
		}
		// -1 is returned when exec fails or the wait is interrupted.
		return -1;
	}

	public  int CommandExecWithRedirection() 
	{
		try 
		{
			Runtime rt = Runtime.getRuntime();

			// check
			for (int i=0;i<Cmds.length;i++)
			{
				partenza.putlog(Cmds[i]);
			}	

			
			// The last two elements are taken to be the redirection character and the target file.
			// For example, [cmd.exe, /C, dir, >, out.txt] runs [cmd.exe, /C, dir] and writes
			// stdout to out.txt. Cmds needs at least two entries.
			String [] CmdsTmp = new String[Cmds.length-2];
			// Create a new Array with correct parameters without Red Char and output file name
			for (int i=0;i<Cmds.length-2;i++)
				CmdsTmp[i]=Cmds[i];
			
			Process proc = rt.exec(CmdsTmp);
			
			// any error message?
			emptystream ErrEmpty= new emptystream(proc.getErrorStream(),"ERR");            
			
			// copy all output from inputstream to the output file
			streamToFile OutEmpty= new streamToFile(proc.getInputStream(),"OUT",Cmds[Cmds.length-1]);
			
			// kick them off
			ErrEmpty.start();
			OutEmpty.start();

			// any error???
			int ExitValue = proc.waitFor();
			// the file is complete only when the copying thread ends
			OutEmpty.join();
			partenza.putlog("Exit Value: " + ExitValue);
			return ExitValue;
		} 
		catch (SecurityException se) 
		{
			partenza.putlog("Security Exception");
			se.printStackTrace();
		} 
		catch (Throwable t) 
		{
			partenza.putlog("Throwable");
			t.printStackTrace();
		}
		return -1;
	}

	public  int CommandExecEnv(String szEnvironment) 
	{
		// A non-null envp makes this single entry the child's whole environment, instead of the
		// inherited one.
		env = new String[1];
		env[0]=szEnvironment;
		
		try 
		{
			Runtime rt = Runtime.getRuntime();

			// check
			for (int i=0;i<Cmds.length;i++)
			{
				partenza.putlog(Cmds[i]);
			}	

			Process proc = rt.exec(Cmds,env);
			
			// any error message?
			emptystream ErrEmpty= new emptystream(proc.getErrorStream(),"ERR");            
			
			emptystream OutEmpty= new emptystream(proc.getInputStream(),"OUT");
			
			// kick them off
			ErrEmpty.start();
			OutEmpty.start();

			// any error???
			int ExitValue = proc.waitFor();
			partenza.putlog("Exit Value: " + ExitValue);
			return ExitValue;
		} 
		catch (SecurityException se) 
		{
			partenza.putlog("Security Exception");
			se.printStackTrace();
		} 
		catch (Throwable t) 
		{
			partenza.putlog("Throwable");
			t.printStackTrace();
		}
		return -1;
	}

	public  int CommandExecWithInput(String szPassword) 
	{
		try 
		{
			Runtime rt = Runtime.getRuntime();

			// check
			for (int i=0;i<Cmds.length;i++)
			{
				partenza.putlog(Cmds[i]);
			}

			Process proc = rt.exec(Cmds);
			BufferedOutputStream out = new BufferedOutputStream(proc.getOutputStream());

			// The string's bytes in the platform charset go to the child's stdin. Closing the
			// stream then signals end of input.
			out.write(szPassword.getBytes());
			out.close();
			
			// any error message?
			emptystream ErrEmpty= new emptystream(proc.getErrorStream(),"ERR");            
			
			emptystream OutEmpty= new emptystream(proc.getInputStream(),"OUT");
			
			// kick them off
			ErrEmpty.start();
			OutEmpty.start();

			// any error???
			int ExitValue = proc.waitFor();
			partenza.putlog("Exit Value: " + ExitValue);
			return ExitValue;
		} 
		catch (SecurityException se) 
		{
			partenza.putlog("Security Exception");
			se.printStackTrace();
		} 
		catch (Exception e) 
		{
			// Here only the exception message is passed to partenza.putlog, with no stack trace.
			partenza.putlog(e.getMessage());
		}
		return -1;
	}

	public  int CommandExecNoWait() 
	{
		try 
		{
			Runtime rt = Runtime.getRuntime();

			// check
			for (int i=0;i<Cmds.length;i++)
			{
				partenza.putlog(Cmds[i]);
			}	

			Process proc = rt.exec(Cmds);
			
			// the output is read, or the program stops once the pipe is full; daemon threads,
			// so that the program started is not waited for
			emptystream ErrEmpty= new emptystream(proc.getErrorStream(),"ERR");            
			emptystream OutEmpty= new emptystream(proc.getInputStream(),"OUT");
			ErrEmpty.setDaemon(true);
			OutEmpty.setDaemon(true);
			ErrEmpty.start();
			OutEmpty.start();
			
			// 0 means only that the process started; its exit value is never read.
			return 0;
		} 
		catch (SecurityException se) 
		{
			partenza.putlog("Security Exception");
			se.printStackTrace();
		} 
		catch (Throwable t) 
		{
			partenza.putlog("Throwable");
			t.printStackTrace();
		}

		return -1;
	}
}
