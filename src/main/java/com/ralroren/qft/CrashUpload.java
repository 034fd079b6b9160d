package com.ralroren.qft;

/** Client-side crash-envelope upload: drains the pending spool to the endpoint given by the DSN. Frees the spool per message on any 2xx, keeps a message for the next start on transport failure/408/429/5xx, and drops any other 4xx. */
public final class CrashUpload
{
	static final int TIMEOUT_MS = 20_000; // connect and read timeout of one upload

	/** Upload every pending .envelope in `dir` (oldest first, freeing per message). Returns the number sent.                                    */
	static int uploadDir(String dir, String dsn, java.util.function.BooleanSupplier shouldRun)
	{
		// A null DSN is parsed as an empty string, which gives null, so the run sends nothing and
		// returns 0.
		String[] dsnParts = parseDsn(dsn==null ? "" : dsn);
		java.io.File files[] = new java.io.File(dir).listFiles();
		if(dsnParts==null || files==null) return 0;
		java.util.Arrays.sort(files, (a, b)->Long.compare(a.lastModified(), b.lastModified())); // oldest first
		int sent = 0;
		for(java.io.File f : files)
		{
			if(!shouldRun.getAsBoolean()) break; // upload no longer allowed: stop
			if(!f.isFile() || !f.getName().endsWith(".envelope")) continue;
			byte[] body;
			try{body = readAll(f);}catch(Exception e){f.delete(); continue;} // unreadable: nothing more we can do
			// Results -1 and -2 from post fall into the keep branch below, so a stopped or failed
			// run deletes nothing more.
			int code = post(dsnParts[0], dsnParts[1], body, shouldRun);
			if(code>=200 && code<300){f.delete(); sent++;} // 2xx: accepted, free the spool
			else if(code>=400 && code<500 && code!=408 && code!=429) // a rejected report will fail every time, so free the spool instead of pinning it
			{
				System.err.println("[crash] report "+f.getName()+" refused ("+code+"): dropped");
				f.delete();
			}
			else // transport failure / timeout / 429 / 5xx: keep it and retry on the next start
			{
				System.err.println("[crash] upload paused ("+code+"): kept for the next start");
				// Breaking instead of continuing also leaves every later file for the next start,
				// which keeps the oldest-first order.
				break;
			}
		}
		return sent;
	}

	/** Parse a DSN `https://<publickey>@<host>[:port]/<projectid>` into {envelope-url, publickey}, or null if malformed.                                       */
	static String[] parseDsn(String dsn)
	{
		try
		{
			java.net.URI u = new java.net.URI(dsn.trim());
			String key = u.getUserInfo();
			String path = u.getPath();
			if(key==null || key.isEmpty() || u.getHost()==null || path==null) return null;
			int c = key.indexOf(':');
			if(c>=0) key = key.substring(0, c); // strip a legacy :secret if present
			String project = path.substring(path.lastIndexOf('/')+1); // project id
			String prefix = path.substring(0, path.lastIndexOf('/')+1); // any path before the id (self-hosted subpath)
			if(project.isEmpty()) return null;
			String hostPort = u.getHost()+(u.getPort()>0 ? ":"+u.getPort() : "");
			return new String[]{ u.getScheme()+"://"+hostPort+prefix+"api/"+project+"/envelope/", key };
		}
		catch(Exception e){return null;}
	}

	static byte[] readAll(java.io.File f) throws Exception
	{
		try(java.io.InputStream in = new java.io.FileInputStream(f))
		{
			// The initial capacity is capped at 1 MiB. A larger file still grows the buffer and is
			// read in full.
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream((int)Math.min(f.length(), 1L<<20));
			byte[] buf = new byte[16*1024];
			for(int n; (n = in.read(buf))>0; ) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** POST one envelope; returns the http code, or -1 on any transport failure. If the upload is no longer allowed right before sending, the body is not written and nothing is sent (returns -2).  */
	static int post(String url, String key, byte[] body, java.util.function.BooleanSupplier shouldRun)
	{
		java.net.HttpURLConnection c = null;
		try
		{
			c = (java.net.HttpURLConnection)new java.net.URL(url).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-sentry-envelope");
			c.setRequestProperty("X-Sentry-Auth", "Sentry sentry_version=7, sentry_key="+key+", sentry_client=qft-android/1.0");
			c.setFixedLengthStreamingMode(body.length); // BEFORE getOutputStream/connect: no second buffer of the body, and nothing has been written yet at this point
			if(!shouldRun.getAsBoolean()) return -2; // not allowed between queue and send: not one byte leaves
			try(java.io.OutputStream os = c.getOutputStream()){os.write(body);}
			int code = c.getResponseCode();
			// Drain the response body on both branches and discard the bytes; the read timeout bounds the drain.
			try
			{
				// For a code of 400 or more the body is on the error stream, which may be null.
				java.io.InputStream r = code<400 ? c.getInputStream() : c.getErrorStream();
				if(r!=null){byte[] sink=new byte[1024]; while(r.read(sink)>0) {} r.close();}
			}
			catch(Exception ignore){} // drain is best-effort: it must never fail an already-known delivery result
			return code;
		}
		catch(Exception e){System.err.println("[crash] upload: "+e); return -1;} // transport failure / timeout: keep the spool, retry next start
		finally
		{
			if(c!=null) c.disconnect();
		}
	}

	/** Command-line entry: upload a pending dir once and print the sent count. */
	public static void main(String[] arg)
	{
		if(arg.length!=2){System.err.println("usage: CrashUpload DIR DSN"); System.exit(2);}
		System.out.println("sent "+uploadDir(arg[0], arg[1], ()->true));
	}

	/** Upload asynchronously so the caller returns immediately. A request while one is in flight collapses into one re-run after it (the re-run re-reads the directory, so it uploads the freshest set), and the worker ends when done. */
	static volatile boolean running;
	/**
	 * This flag is only read and written while holding the CrashUpload.class lock.
	 */
	private static boolean again;
	public static synchronized void uploadAsync(final String dir, final String dsn, final java.util.function.BooleanSupplier allowed)
	{
		if(running){again=true; return;} // coalesce: one follow-up run after the in-flight one reads the dir fresh
		running = true;
		Thread t = new Thread(new Runnable(){public void run()
		{
			try
			{
				int n = uploadDir(dir, dsn, allowed);
				if(n>0) System.out.println("[crash] sent "+n+" crash report(s)");
			}
			finally
			{
				synchronized(CrashUpload.class) // a failing run must still release the gate, or no future upload is ever started
				{
					running = false;
					// The lock is reentrant, so calling uploadAsync here is allowed. The follow-up
					// run reuses this run's dir, dsn and allowed, and the arguments of a coalesced
					// request are not kept.
					if(again){again=false; uploadAsync(dir, dsn, allowed);} // a request arrived during the run: re-drain now (collapsed to one)
				}
			}
		}}, "qft-crash-upload");
		t.setDaemon(true); // never keep the process alive for a report
		t.start();
	}
}
