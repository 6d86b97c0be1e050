/*
 * Reads objects from one S3 bucket through an AmazonS3 client that is cached per region in a
 * static map, so every Accessor for the same region shares one client. When the constructor has to
 * build a client, it rebuilds the access key and secret from the two Cfg strings by adding HIT to
 * each character code. getObjectSize pages through the bucket listing to find one key's size,
 * while getObject opens a key's content directly.
 */
package com.solridex.search.index;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Accessor 
{
	private static final Log log = LogFactory.getLog( Accessor.class );

	private char [] part1=null;
	private char [] part2=null;
	/**
	 * Offset added to every character code when the credential strings are rebuilt; a stored code
	 * of 33 becomes 65.
	 */
	private static int HIT=32;

	AmazonS3 s3Client;
	String bucket;
	
	private static final String DEFAULT_BUCKET = "srcstore-bucket";
	private static final String DEFAULT_REGION = "US_EAST_1";
	
	/**
	 * Keyed by region enum name and filled only by the constructor, so the credentials are rebuilt
	 * once per region and reused by later instances.
	 */
	public static Map <String, AmazonS3 >clientMap = 
		       Collections.synchronizedMap(new HashMap <String, AmazonS3> ());

	Accessor()
	{
		this(DEFAULT_REGION, DEFAULT_BUCKET);
	}
	
	Accessor(String sRegion, String bucket)
	{
		// A cached client for the region is reused as is; only the bucket is set per instance,
		// below.
		if( ( s3Client = clientMap.get(sRegion) ) == null)
		{
			// While part1 is null the two Cfg strings are decoded by getByString; if either Cfg
			// value is null the array holds two nulls.
			String[] sa = part1!=null? getByChar(part1, part2):getByString(Cfg.PART1, Cfg.PART2);
			AWSCredentials credentials = new BasicAWSCredentials(sa[0], sa[1]);
			s3Client = new AmazonS3Client(credentials);
			// Regions.valueOf accepts only an enum constant name such as the default; any other
			// string throws IllegalArgumentException before the client is cached.
			Region region = Region.getRegion( Regions.valueOf( sRegion ) );
			s3Client.setRegion( region );
			clientMap.put(sRegion, s3Client);
		}
		this.bucket = bucket;
	}
	
	/**
	 * Returns the stored size in bytes of the key that equals objName exactly, or -1 when no
	 * listed key matches.
	 */
	public long getObjectSize(String objName)
	{	
	        //First, get a list of the objects in the given bucket.
	        ListObjectsRequest list = new ListObjectsRequest(bucket,"","","",100);
	        // Empty prefix, marker and delimiter list the whole bucket, at most 100 keys per
	        // request.
	        ObjectListing objects = s3Client.listObjects(list);
	        long s3FileSize = -1;
	        do
	        {
	            /*Iterate over the objects and look for the requested name.*/
	            Iterator<S3ObjectSummary> objectsIterator = 
	                    objects.getObjectSummaries().iterator();
	            S3ObjectSummary objectSummary;
	            while (objectsIterator.hasNext())
	            {
	                 objectSummary = objectsIterator.next();
	                 String name=objectSummary.getKey();
	                 if(name.equals(objName))
	                 {
	                	 s3FileSize = objectSummary.getSize();
	                	 break;
	                 }
	            }
			//The listing comes in batches, so fetch the next one while more remain.
	            if (!objects.isTruncated())
	                break;
	            // The previous listing serves as the continuation point, so each pass of the loop
	            // sees the next batch of keys.
	            objects = s3Client.listNextBatchOfObjects(objects);
	        } while (true);
	  return s3FileSize;
	}

	/**
	 * The returned stream keeps the S3 connection open until the caller closes it.
	 */
	InputStream getObject(String objName) throws IOException
	{
		GetObjectRequest request = new GetObjectRequest(bucket, objName);
		S3Object s3Obj = s3Client.getObject(request);
		if (s3Obj == null)
			throw new IOException("getObject did not return an S3Object");
		return s3Obj.getObjectContent();
	}

	/**
	 * Adds HIT to each character of both arrays and returns the two results in the same order.
	 */
	private String[] getByChar(char[] part1, char[] part2) {
		StringBuilder sb = new StringBuilder();
		String[] sa = new String[2];
		for (char c : part1) {
			c += HIT;
			sb.append(c);
		}
		sa[0] = sb.toString();
		sb.setLength(0);
		for (char c : part2) {
			c += HIT;
			sb.append(c);
		}
		sa[1] = sb.toString();
		return sa;
	}

	/**
	 * Reads each input as pairs of decimal digits, adds HIT to each pair and appends the resulting
	 * character, so the pair "33" becomes code point 65. An odd length or a non-digit pair throws.
	 */
	String[] getByString(String part1, String part2)
	{
		String [] sa = new String [2];
		if(part1==null || part2==null)
			return sa;

		StringBuilder sb = new StringBuilder();
		int len = part1.length();
		for(int i=0;i<len;i+=2)
		{
			char c = Character.toChars( (new Integer(part1.substring(i, i+2))).intValue()+HIT)[0];
			sb.append(c);
		}
		sa[0] = sb.toString();
		sb.setLength(0);
		len = part2.length();
		for(int i=0;i<len;i+=2)
		{
			char c = Character.toChars( (new Integer(part2.substring(i, i+2))).intValue()+HIT)[0];
			sb.append(c);
		}
		sa[1] = sb.toString();
		return sa;
	}
}
