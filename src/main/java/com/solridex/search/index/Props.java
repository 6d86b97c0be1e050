package com.solridex.search.index;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Reads properties file, allows setting properties, and re-writing properties file.
 * 
 * Usage: 
 *   Props props = new Props(propertiesFileInstance)
 *   props.getProperty(propertyName) for each property of interest
 *   props.setProperty(propertyName, propertyValue) to update a property 
 */
public class Props
{
    private static final Log log = LogFactory.getLog(Props.class);

    /**
     * File read and rewritten by this object; must be set before readProps or writeProps.
     */
    File file;
	/**
	 * One entry per line of the file, comments and blank lines included, so rewriting keeps the
	 * layout.
	 */
	String[] properties;
	
	public Props()
	{
	}

	public Props(File file)
	{
		this.file = file;
	}

	public boolean isPropsSet()
	{
		return (properties != null);
	}
	
	/** returns value of requested property */
	public String getProperty(String name) throws Exception
	{
		// Loaded lazily on first lookup; if the read fails, the exception propagates and
		// properties stays null.
		if (properties == null)
		{
			readProps();
		}
		for (String property : properties)
		{
			// Splits on the first '=' only, so "url=a=b" gives name "url" and value "a=b".
			String[] nvpair = property.split("[=]", 2);
			if (nvpair.length == 2 && nvpair[0].trim().equals(name))
			{
				return nvpair[1].trim();
			}
		}
		// Returns null both when the name is absent and for lines with no '='.
		return null;
	}
	
	/** sets a property 
	 * @param name - property name
	 * @param value - property value
	 */
	public void setProperty(String name, String value) throws Exception
	{
		// Needs properties already loaded; only an existing name is updated, a new name is never
		// added, and the file is rewritten only on a match.
		for (int i=0; i<properties.length; ++i)
		{
			String[] nvpair = properties[i].split("[=]", 2);
			if (nvpair.length == 2 && nvpair[0].trim().equals(name))
			{
				// The rewritten line drops any spacing around the old '='.
				properties[i] = name+"="+value;
				writeProps();
				break;
			}
		}
	}

	/** reads properties file into String[] */
	public void readProps() throws Exception
	{
		FileInputStream fis;
		InputStreamReader isr;
		BufferedReader br = null;
		try
		{
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, "UTF-8");

			br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder(32);
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// Lines are joined and split again on '\n', so "\r\n" files lose their '\r'.
				sb.append(line+"\n");
			}
			properties = sb.toString().split("[\n]");
		}
		catch (FileNotFoundException ex)
		{
			// Clearing properties on failure makes the next getProperty try to read again.
			properties = null;
			throw ex;
		}
		catch (IOException ex)
		{
			properties = null;
			throw ex;
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/** replaces properties String[]  */
	public void replaceProperties(String s)
	{
		String[] oldProperties = properties;
		// A null or empty string leaves the current properties and file untouched.
		if (s != null && s.length()>0)
		{
			properties = s.split("[\n]");
			
			// set and save new properties, reverting to old properties if problem
			try
			{
				writeProps();
			}
			catch (Exception ex)
			{
				// If the write fails, the in-memory lines revert; the file itself may already be
				// truncated.
				properties = oldProperties;
				log.info("Unable to save new properties file: " + ex);
			}
		}
	}
	
	/** replaces properties String[] and sets the named property in it */
	public void replaceProperties(String s, String name, String value)
	{
		String[] oldProperties = properties;
		if (s != null && s.length()>0)
		{
			properties = s.split("[\n]");
			
			// now loop through looking for indicated name and replace what follows
			for (int i=0; i<properties.length; ++i)
			{
				// Unlike getProperty, this match needs the name at the line start with no spaces
				// before '='.
				if (properties[i].startsWith(name+"="))
				{
					properties[i] = name+"="+value;
					break;
				}
			}
			
			// save new properties, reverting to old properties if problem
			try
			{
				writeProps();
			}
			catch (Exception ex)
			{
				properties = oldProperties;
				log.info("Unable to save new properties file: " + ex);
			}
		}
	}

	/** writes properties String[] */
	public void writeProps() throws Exception
	{
		BufferedWriter bw = null;
		try
		{
			// Opened without append, so the file is truncated and rewritten in full, with '\n'
			// line ends.
			bw = new BufferedWriter(new FileWriter(file, false));
			for (String property : properties)
			{
				bw.write(property+"\n");
			}
			// closed here so a failed flush is thrown; the close below then does nothing
			bw.close();
		}
		catch (FileNotFoundException ex)
		{
			throw ex;
		}
		catch (IOException ex)
		{
			throw ex;
		}
		finally
		{
			try
			{
				if (bw != null)
				{
					bw.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}
	
	public static String getPropertyFromString(String s, String name)
	{
		// Same parsing as getProperty but over a string, with no file access.
		String[] properties = s.split("[\n]");
		for (String property : properties)
		{
			String[] nvpair = property.split("[=]", 2);
			if (nvpair.length == 2 && nvpair[0].trim().equals(name))
			{
				return nvpair[1].trim();
			}
		}
		return null;
	}
}
