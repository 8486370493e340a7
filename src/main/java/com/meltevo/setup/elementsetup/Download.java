/*
 * Downloads one URL into a file under a destination folder on a background thread, resuming from
 * the length already on disk with an HTTP Range request. The constructor starts the thread at
 * once, and callers poll getStatus until it leaves DOWNLOADING. Each stateChanged call notifies
 * observers, including the progress dialog that run attaches once the first content length is
 * known. The volatile status field is shared between the worker and callers: pause and cancel set
 * it, and the read loop stops at its next check. The nested tracker turns each notification into a
 * bar value and a percentage label, and closes its dialog on completion.
 */
package com.meltevo.setup.elementsetup;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

class Download extends Observable implements Runnable {

	private static final int MAX_BUFFER_SIZE = 1024;

	/**
	 * Indexed by the status constants below, e.g. STATUSES[PAUSED] is "Paused", so both must keep
	 * the same order.
	 */
	public static final String STATUSES[] = { "Downloading", "Paused","Complete", "Cancelled", "Error" };

	public static final int DOWNLOADING = 0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;

	private URL url; 														
	private String destdir;
	/**
	 * Stays -1 until run reads the first content length; run uses that sentinel so the dialog is
	 * added only once.
	 */
	private long size;
	/**
	 * Counts bytes written by this object's runs, not bytes already on disk from an earlier
	 * process.
	 */
	private long downloaded; 
	private volatile int status;
	private String fileName;
	private String errormessage = "";

	public Download(URL url,String destdir) {
		this.url = url;
		this.destdir = destdir;
		size = -1;
		downloaded = 0;
		// The worker starts here, so the object is already downloading when the constructor
		// returns.
		download();
	}

	public String getUrl() {
		return url.toString();
	}
	public long getSize() {
		return size;
	}

	/**
	 * Percent of size, e.g. 512 of 2048 bytes gives 25.0.
	 */
	public float getProgress() {
		return ((float) downloaded / size) * 100;
	}

	public int getStatus() {
		return status;
	}

	public void pause() {
		status = PAUSED;
		stateChanged();
	}

	/**
	 * Starts a new thread that reopens the file and appends from its current end.
	 */
	public void resume() {
		download();
		stateChanged();
	}

	public void cancel() {
		status = CANCELLED;
		stateChanged();
	}

	private void error(String errormessage) {
		this.errormessage = errormessage;
		status = ERROR;
		stateChanged();
	}

	private void download() {
		status = DOWNLOADING;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Built once and cached: the URL path after its last slash goes under destdir, e.g.
	 * .../setup.zip with ./setup/akis gives ./setup/akis/setup.zip; destdir is created if missing.
	 */
	public String getFileName() {
		if (fileName == null) {
			String f = url.getFile();
			File dir = new File(destdir);
			if (!dir.exists())
				dir.mkdirs();
			fileName = destdir + "/" + f.substring(f.lastIndexOf('/') + 1);
		}
		return fileName;
	}

	public void run() {
		RandomAccessFile file = null;
		InputStream stream = null;
		try {
			file = new RandomAccessFile(getFileName(), "rw");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// The first connection is used only to compare the server's full length with what is
			// already on disk.
			long filelength = file.length();
			
			// The local file is already complete
			if (filelength == connection.getContentLength()) {
				status = COMPLETE;
				stateChanged();
				return;	 
			}
			
			// Resume from the end of the partially downloaded file
			file.seek(file.length());

			connection = (HttpURLConnection) url.openConnection();
			// Asks only for bytes from the current file length onward, e.g. a 4096-byte partial
			// file requests bytes=4096-.
			connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
			connection.setReadTimeout(600000);
			connection.connect();

			// Any 2xx and 416 (range not satisfiable) are not reported as HTTP errors here.
			if (connection.getResponseCode() / 100 != 2 && connection.getResponseCode() != 416)
				error("HTTP Response: " + connection.getResponseCode());
			// A server that ignores the range sends the whole file again
			if (connection.getResponseCode() == 200)
				file.setLength(0);

			int contentLength = connection.getContentLength();
			if (contentLength < 1)
				error("Dosya bulunamadı!");
			// Only the first run sets size and attaches the dialog; a resume on the same object
			// keeps both.
			if (size == -1) {
				size = contentLength;
				addObserver(new DownloadTrack(0, (int) size));
				stateChanged();
			}

			stream = connection.getInputStream();
			while (status == DOWNLOADING) {
				byte buffer[];
				// Reads at most 1024 bytes and never more than remains of size, e.g. 300 bytes
				// left gives a 300-byte buffer.
				if (size - downloaded > MAX_BUFFER_SIZE)
					buffer = new byte[MAX_BUFFER_SIZE];
				else
					buffer = new byte[(int) (size - downloaded)];

				int read = stream.read(buffer);
				// A zero-length buffer, once downloaded reaches size, makes read return 0 and ends
				// the loop.
				if (read == -1 || read == 0)
					break;
				file.write(buffer, 0, read);
				downloaded += read;
				stateChanged();
			}

			// Only a loop that ended while still DOWNLOADING counts as COMPLETE; a pause or cancel
			// keeps the status it set.
			if (status == DOWNLOADING) {
				status = COMPLETE;
				try{
					file.close();
					stream.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				stateChanged();
			}
		} catch (Exception e) {
			error(e.getMessage());
		}finally{
			// Closing here covers the early return and the exception path as well.
			if(file!=null)try{file.close();}catch (Exception e) {}
			if(stream!=null)try{stream.close();}catch (Exception e) {}
		}
	}

	private void stateChanged() {
		setChanged();
		notifyObservers();
	}

	public long getDownloaded() {
		return downloaded;
	}

	public String getErrormessage() {
		return errormessage;
	}
	
	/**
	 * Observer that shows an always-on-top dialog which the user cannot close, with a bar from 0
	 * to the given byte count.
	 */
	static class DownloadTrack implements Observer {
		final JProgressBar progressbar;
		final JDialog dlg;
		JLabel progresslabel = new JLabel("Başlatılıyor...");
		public DownloadTrack(int downloadsize, int size) {
			progressbar = new JProgressBar(downloadsize, size);
			dlg = new JDialog((Frame) null, Setup.title + " İndiriliyor...");
			try {
				InputStream is = ClassLoader.getSystemResourceAsStream("download.png");
				BufferedImage image = ImageIO.read(is);
				dlg.setIconImage(image);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dlg.add(BorderLayout.CENTER, progressbar);
			dlg.add(BorderLayout.NORTH, progresslabel);
			dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dlg.setSize(300, 75);
			dlg.setLocationRelativeTo(null);
			dlg.setAlwaysOnTop(true);
			dlg.setVisible(true);
		}

		public void update(Observable o, Object arg) {
			// On ERROR it shows a message and keeps the dialog, on COMPLETE it disposes it,
			// otherwise bar and label follow getDownloaded, e.g. 256 of 1024 shows %25.00.
			Download download = ((Download) o);
			if (download.getStatus() == Download.ERROR)
				JOptionPane.showMessageDialog(dlg, "İndirirken Hata!");
			else if (download.getStatus() == Download.COMPLETE)
				dlg.dispose();
			else {
				try{
					progressbar.setValue((int)download.getDownloaded());
					double prg = (double)download.getDownloaded()/download.getSize() * 100;
					progresslabel.setText("%" + String.format("%.2f",prg));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
