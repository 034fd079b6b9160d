package com.ralroren.qft;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/** Java-side crash capture: a default UncaughtExceptionHandler writes the uncaught Java stack to a `.tomb` in the pending directory, then hands off to the previous handler. The tomb is written as `.part`, fsynced, and renamed to `.tomb` only after the flush, so the next start uploads it. Every write is best-effort; a tomb failure must never itself throw into the crash it observes. */
final class JavaCrash implements Thread.UncaughtExceptionHandler
{
	final Context context;                                   // ApplicationContext: same filesystem, never an Activity, so it never leaks one.
	final Thread.UncaughtExceptionHandler previous;          // the previous default: we write the tomb, then call this so the process dies normally.

	JavaCrash(Context context, Thread.UncaughtExceptionHandler previous)
	{
		this.context = context;
		this.previous = previous;
	}

	/** Arm the capture. Chains over whatever the current default handler is. Idempotent.             */
	static void install(Context ctx)
	{
		Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
		// Only a JavaCrash that is directly the default handler is detected. One wrapped by a
		// later handler is not detected.
		if(cur instanceof JavaCrash) return;                 // already installed: keep a single tomb writer
		Thread.setDefaultUncaughtExceptionHandler(new JavaCrash(ctx.getApplicationContext(), cur));
	}

	@Override public void uncaughtException(Thread t, Throwable e)
	{
		// 1) write the tomb first, synchronously, on the dying thread. 2) then hand off so the process terminates exactly as before.
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// Time is in seconds and also names the file, so two Java crashes of one process in the
		// same second share one name.
		writeTomb(context, "java", sw.toString(), System.currentTimeMillis()/1000, android.os.Process.myPid(), android.os.Process.myTid(), t!=null ? t.getName() : "");
		if(previous!=null) previous.uncaughtException(t, e);
	}

	static File dataRoot(Context ctx) // the external files dir; the internal files dir is the fallback only
	{
		java.io.File ext = ctx.getExternalFilesDir(null);
		return ext!=null ? ext : ctx.getFilesDir();
	}

	/** Collapse a multi-line value to one line (the frame is one `.tomb` field): escape `\` then newlines, drop CR, and stop at about 4000 characters. */
	static String oneLine(String s)
	{
		StringBuilder o = new StringBuilder(s.length()+16);
		// Backslashes are escaped first so that a literal backslash-n in the text stays different
		// from an escaped line break. The length check runs before each append, so an escape pair
		// can end the result one character past 4000.
		for(int i=0; i<s.length() && o.length()<4000; i++)
		{
			char c = s.charAt(i);
			if     (c=='\\') o.append("\\\\");
			else if(c=='\n') o.append("\\n");
			else if(c=='\r') ;                            // drop bare CR
			else             o.append(c);
		}
		return o.toString();
	}

	/**
	 * Unlike oneLine, this replaces CR and LF with spaces and does not cap the length. Null
	 * becomes an empty string.
	 */
	static String flat(String s){return s==null ? "" : s.replace('\n', ' ').replace('\r', ' ');}

	/** Write one `.tomb` into `<data>/.config/qft/crashes/client/pending/`: `.part` + fsync + `.tomb` rename. Used for the uncaught Java frame (with TID) and for the Process-Exit-Info frames (tid 0, omitted). Best-effort: every step inside one try, so a disk/format failure never throws; we just lose that one report. */
	static void writeTomb(Context ctx, String kind, String message, long timeSec, int pid, int tid, String thread)
	{
		try
		{
			File pending = new File(dataRoot(ctx), ".config/qft/crashes/client/pending");
			pending.mkdirs();

			// Optional install-id. Its absence must never suppress the tomb: writing the crash with no install id is better than losing it. Best-effort read only.
			String installId = "";
			try
			{
				File idFile = new File(dataRoot(ctx), ".config/qft/crashes/client/install-id");
				// The id is taken from a single read of at most 64 bytes. A longer id is cut, and
				// surrounding whitespace is trimmed.
				byte[] b = new byte[64];
				int n;
				try(java.io.FileInputStream in = new java.io.FileInputStream(idFile)){n=in.read(b);}
				if(n>0) installId = new String(b,0,n,java.nio.charset.StandardCharsets.UTF_8).trim();
			}
			catch(Exception noId){}

			// Tomb frame: kind, message, pid, [tid], time, thread, then a `ctx` block.
			String version = "";
			try{version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;}catch(Exception ignored){} // best-effort: a failed lookup must not lose the tomb
			boolean debuggable = (ctx.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
			StringBuilder frame = new StringBuilder();
			frame.append("QFTTOMB 1\n");
			frame.append("kind ").append(kind).append('\n');
			frame.append("message ").append(oneLine(message)).append('\n');
			frame.append("pid ").append(pid).append('\n');
			// Exit-info frames pass tid 0, so they carry no tid line.
			if(tid>0) frame.append("tid ").append(tid).append('\n');
			frame.append("time ").append(timeSec).append('\n');
			frame.append("thread ").append(flat(thread)).append('\n');
			frame.append("ctx app client\n");
			frame.append("ctx release qft@").append(flat(version)).append('\n');
			frame.append("ctx environment ").append(debuggable ? "development" : "production").append('\n');
			if(!installId.isEmpty()) frame.append("ctx install_id ").append(flat(installId)).append('\n');
			frame.append("ctx os_name Android\n");
			frame.append("ctx os_version ").append(flat(Build.VERSION.RELEASE)).append('\n');
			frame.append("ctx api_level ").append(Build.VERSION.SDK_INT).append('\n');
			frame.append("ctx device_model ").append(flat(Build.MODEL)).append('\n');
			frame.append("ctx device_manufacturer ").append(flat(Build.MANUFACTURER)).append('\n');
			frame.append("ctx arch arm64\n");
			frame.append("end\n");

			// Filename: crash-<time>-<pid>[-<kind>].tomb; the java kind has no suffix.
			String suffix = kind.equals("java") ? "" : ("-"+kind);
			String name = "crash-"+timeSec+"-"+pid+suffix;
			File part = new File(pending, name+".part");
			File tomb = new File(pending, name+".tomb");
			try(FileOutputStream out = new FileOutputStream(part))
			{
				out.write(frame.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
				out.getFD().sync();                                      // fsync the FD so the frame is durable before the rename below makes it visible to the uploader
			}
			// Until this rename, the file ends in .part and is not picked up as a .tomb.
			part.renameTo(tomb);
		}
		catch(Throwable ignored){} // best-effort by contract: never let tomb I/O throw out of the crash handler
	}

	/** On Android 11+ (API 30), write a `.tomb` for recent process deaths that no in-process handler sees: anr, lowmemory, resources and initfailure, read from getHistoricalProcessExitReasons on a background thread.
	 *
	 * Idempotent across starts by a persisted watermark: the first run only records the newest exit timestamp without writing anything; later runs write a tomb for each exit newer than the watermark and advance it to the newest seen. */
	static void reportExitReasons(final android.content.Context ctx)
	{
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.R) return;
		new Thread(new Runnable(){public void run()
		{
			if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.R) return;
			try
			{
				File seen = new File(dataRoot(ctx), ".config/qft/crashes/client/exit-info-seen");
				long marker = 0;
				try(java.io.FileInputStream in=new java.io.FileInputStream(seen))
				{
					// An unparsable watermark throws here and leaves marker at 0, which is then
					// handled as a first run.
					byte[] bb=new byte[32]; int n=in.read(bb); if(n>0) marker=Long.parseLong(new String(bb,0,n,java.nio.charset.StandardCharsets.UTF_8).trim());
				}
				catch(Exception first){} // no watermark yet: first run
				ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
				if(am==null) return;
				// Pid 0 asks for every recorded process of this package, and at most the 8 most
				// recent exits are returned. Any older exits since the last start are never
				// examined.
				java.util.List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 8);
				// Exits recorded before the first run are therefore never reported. They only move
				// the watermark.
				boolean firstRun = marker==0;
				long newest = marker;
				for(ApplicationExitInfo e : exits)
				{
					long ts = e.getTimestamp();
					// Timestamps are in milliseconds. Only exits strictly newer than the watermark
					// are handled.
					if(ts<=marker) continue;
					if(ts>newest) newest = ts;
					if(firstRun) continue;
					// Only the four deaths nothing else reports; a low-memory kill counts only at foreground-service importance or above.
					String kind = null;
					int importance = e.getImportance();
					switch(e.getReason())
					{
						case ApplicationExitInfo.REASON_ANR             : kind="anr"; break;
						// A low-memory kill is reported only at importance 125 (foreground service) or lower.
						case ApplicationExitInfo.REASON_LOW_MEMORY      : if(importance<=ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) kind="lowmemory"; break;
						case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: kind="resources"; break;
						case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: kind="initfailure"; break;
					}
					if(kind==null) continue;
					StringBuilder msg = new StringBuilder(kind.equals("anr") ? "Application Not Responding"
						: kind.equals("lowmemory") ? "Killed by the system for memory"
						: kind.equals("resources") ? "Killed for excessive resource use" : "Failed to start");
					// getPss and getRss are in kB, so 524288 becomes 512 MB by integer division.
					msg.append(" (importance ").append(importance).append(", pss ").append(e.getPss()/1024).append(" MB, rss ").append(e.getRss()/1024).append(" MB)");
					if(e.getDescription()!=null) msg.append(": ").append(e.getDescription());
					if(kind.equals("anr")) // append the head of the ANR trace, if there is one
					try
					{
						java.io.InputStream ti = e.getTraceInputStream();
						if(ti!=null)
						try
						{
							// At most 3500 bytes of the trace are read. The cut may split a UTF-8
							// sequence, and oneLine later caps the whole message at about 4000
							// characters.
							byte[] buf=new byte[3500]; int n=0;
							for(int r; n<buf.length && (r=ti.read(buf,n,buf.length-n))>0; ) n+=r;
							msg.append('\n').append(new String(buf,0,n,java.nio.charset.StandardCharsets.UTF_8));
						}
						finally{ti.close();}
					}
					catch(Exception noTrace){}
					// The timestamp is divided from milliseconds to seconds to match the time
					// field of Java tombs.
					writeTomb(ctx, kind, msg.toString(), ts/1000, e.getPid(), 0, "");
				}
				// The watermark also advances past exits that wrote no tomb, so skipped reasons
				// are not examined again.
				if(newest>marker)
				{
					seen.getParentFile().mkdirs();
					try(java.io.FileOutputStream out=new java.io.FileOutputStream(seen)){out.write(Long.toString(newest).getBytes(java.nio.charset.StandardCharsets.UTF_8));}
				}
			}
			catch(Throwable ignored){} // best-effort: a failure only loses this run's reports
		}}, "qft-exit-info").start();
	}
}
