/*
 * Runs the contact backup and restore exchange with a server. A public process call builds an
 * encrypted XML request, sends it, decrypts the reply and dispatches on the command found in it. A
 * backup reply leads to a chunked upload of a local file, where each chunk is sent with a byte
 * range and answered by an XML status reply. A download reply leads to a ranged download into a
 * private app file. Progress and errors reach the caller as Message objects with what 12 and the
 * event in arg1, and the cancel flag, packet length and transfer counters are instance state
 * shared by these calls and a progress thread.
 */
package com.jallaren.antivirus.net.contactservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.jallaren.antivirus.codec.Security;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.net.HttpHandler;
import com.jallaren.antivirus.net.avservice.ResponseFilter;
import com.jallaren.antivirus.util.NqUtil;
import com.jallaren.contactbackup.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.SAXException;

public class ContactProcessor
{
	private boolean waiting = false;
	private Context context;
	/**
	 * Volatile so that the download progress thread and the transfer loops see a change made by
	 * setCancel without locking.
	 */
	private volatile boolean cancel = false;

	/**
	 * Loop state for one upload: finish ends the loop in uploadFile, success decides its result,
	 * and failtimes counts consecutive failed replies, ending the upload once it exceeds 3.
	 */
	private boolean uploadFileFinish = false;
	private boolean uploadFileSuccess = false;
	private int failtimes = 0;

	/**
	 * Bytes written to the download file so far, also read without locking by the progress thread.
	 */
	private int mDownloadedLength = 0;

	/**
	 * Chunk size in bytes, 20480 by default; downloadFile shrinks it for short files and for
	 * middle and final chunks, and restores it when done. It also sets the initial capacity of
	 * each Packet buffer and the size of the upload read buffer.
	 */
	private int mPacketLength = 1024 * 20;

	/**
	 * One past the last byte offset sent, reported as upload progress.
	 */
	private int mUploadedLength = 0;

	private HttpHandler httpHandler = null;

	/**
	 * True only while downloadFile runs; the progress thread stops once it turns false.
	 */
	private boolean mDownloading = false;

	/**
	 * packet range
	 * 
	 */
	private class Packet
	{
		/**
		 * Inclusive byte offsets of the current chunk within a file of total bytes; the first
		 * 20480-byte chunk of a 50000-byte file gives start 0, end 20479 and the range bytes
		 * 0-20479/50000.
		 */
		int start = 0;
		int end = 0;
		int total = 0;
		ByteArrayBuffer content = new ByteArrayBuffer(mPacketLength);

		public String getRange()
		{
			return "bytes " + start + "-" + end + "/" + total;
		}
	}

	/**
	 * The single HttpHandler keeps the last response, which later steps read back with
	 * getResponsebytes.
	 */
	public ContactProcessor(Context c)
	{
		context = c;
		httpHandler = new HttpHandler(context);
	}

	/**
	 * Parses the decrypted reply once to learn its command, then again with a handler for that
	 * command that fills content. A backup reply needs a non-empty UploadUrl and UploadFileName
	 * before uploadFile runs. A download reply needs a non-empty DownloadUrl and VCardFileLength
	 * before downloadFile runs. An error reply forwards its messages and returns 10, and any other
	 * command returns the command argument unchanged.
	 */
	private synchronized int process(String info, int command, ContentValues content, Handler handler)
	{
		ResponseFilter filter = new ResponseFilter();

		try
		{
			Xml.parse(info, filter);
		}
		catch (SAXException e)
		{
			// sendSAXExceptionMessage posts the same error text and returns 16 whatever command is
			// passed.
			return sendSAXExceptionMessage(handler, 24, info);
		}

		int com = filter.getCommand();
		switch (com)
		{
			case Value.Command_Backup_File:
				try
				{
					Xml.parse(info, new ContactBackupHandler(content));
				}
				catch (SAXException e)
				{
					return sendSAXExceptionMessage(handler, Value.Command_Backup_File, info);
				}

				boolean res_upload = content.containsKey("UploadUrl")
						&& !content.getAsString("UploadUrl").equals("")
						&& content.containsKey("UploadFileName")
						&& !content.getAsString("UploadFileName").equals("");

				if (res_upload)
				{
					URL url = null;
					InputStream fis = null;

					try
					{
						url = new URL(content.getAsString("UploadUrl"));
						// Opening the file here means a missing file is reported as a send/receive
						// error before any upload starts.
						fis = new BufferedInputStream(new FileInputStream(
								content.getAsString("UploadFileName")));
					}
					catch (FileNotFoundException e)
					{
						return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
					}
					catch (Exception e)
					{
						return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
					}

					// uploadFile owns fis from here and closes it in its finally block.
					return uploadFile(content, handler, url, fis);
				}
				else
				{
					return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
				}

			case Value.Command_DownloadFile:
				try
				{
					Xml.parse(info, new ContactsDownloadHandler(content));
				}
				catch (SAXException e)
				{
					return sendSAXExceptionMessage(handler, Value.Command_DownloadFile, info);
				}

				boolean res_download = content.containsKey("DownloadUrl")
						&& !content.getAsString("DownloadUrl").equals("")
						&& content.containsKey("VCardFileLength")
						&& !content.getAsString("VCardFileLength").equals("");

				if (res_download)
				{
					URL url = null;
					OutputStream fos = null;
					try
					{
						url = new URL(content.getAsString("DownloadUrl"));
						// Every download goes to this one private file name, and MODE_PRIVATE
						// overwrites it, so each download replaces the previous content.
						fos = new BufferedOutputStream(context.openFileOutput(
								"jallaren_network_down.vcf", Context.MODE_PRIVATE));
					}
					catch (Exception e)
					{
						return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
					}
					// downloadFile closes fos on every exit.
					return downloadFile(content, handler, url, fos);
				}
				else
				{
					return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
				}
			case Value.Command_ErrorInfo:
				try
				{
					Xml.parse(info, new ErrorHandler(content));
				}
				catch (SAXException e)
				{
					return sendSAXExceptionMessage(handler, Value.Command_ErrorInfo, info);
				}
				// sendMessage removes the Message1..MessageN keys from content as it reads them.
				sendMessage(content, handler, Value.Command_ErrorInfo);
				return 10;
			default:
				break;
		}

		return command;
	}

	/**
	 * Reads the file in mPacketLength chunks and sends one per loop pass; after each send,
	 * processUploadResult decides whether to advance, resend the same chunk or stop. On success it
	 * deletes the local file and returns 10, otherwise it returns 8. A cancel ends the loop with
	 * success still false, so it returns 8 without posting a message.
	 */
	private int uploadFile(ContentValues content, Handler handler, URL url, InputStream is)
	{
		try
		{
			// Reset because these fields outlive a single upload on this instance.
			failtimes = 0;
			uploadFileFinish = false;
			uploadFileSuccess = false;

			byte[] temp = new byte[mPacketLength];
			Packet packetInfo = new Packet();

			// The total sent in every range header is what available() reports before the first
			// read.
			packetInfo.total = is.available();

			// The first chunk is read before the loop so each pass starts with a filled packet.
			getNextPacket(is, packetInfo, temp);

			mUploadedLength = 0;
			sendUploadStartMessage(handler, packetInfo.total);

			while (!uploadFileFinish && !cancel)
			{
				// uploadPacket sets mUploadedLength before sending, so the progress message
				// reports the chunk just sent.
				uploadPacket(url, packetInfo);
				sendUploadProcessMessage(handler, mUploadedLength);
				processUploadResult(handler, is, content, packetInfo, temp);
			}

			if (uploadFileSuccess)
			{
				is.close();
				deleteUploadFile(content);

				return sendUploadFinishMessage(handler);
			}

			return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
		}
		catch (Exception e)
		{
			return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Reads the reply to the last chunk. A missing reply, or a status reply whose ThisTimeStatus
	 * is false, counts a failure and leaves the packet as it is, so the same chunk is resent; the
	 * fourth consecutive failure ends the upload as failed. A good status either moves to the next
	 * chunk or, when TotalStatus is true, ends the upload as successful, while an error reply or
	 * any other command ends it as failed. uploadFile ignores the return value, so only the fields
	 * set here steer its loop.
	 */
	private int processUploadResult(Handler handler, InputStream is, ContentValues content,
			Packet packetInfo, byte[] temp)
	{
		byte[] response = httpHandler.getResponsebytes();
		if (response == null)
		{
			failtimes++;

			if (failtimes > 3)
			{
				setUploadStatus(false);
			}

			return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
		}
		else
		{
			ResponseFilter filter = new ResponseFilter();
			// Replies are encrypted like requests, so they are decrypted before parsing.
			String info = new String(Security.decrypt(response));
			try
			{
				Xml.parse(info, filter);
			}
			catch (SAXException e)
			{
				// A reply that is not XML has no command, so the upload ends as failed below.
			}
			if (filter.getCommand() == Value.Command_ErrorInfo)
			{
				setUploadStatus(false);
			}

			else if (filter.getCommand() == Value.Command_UploadStatus)
			{
				UploadInfoHandler uploadInfoHandler = new UploadInfoHandler();

				try
				{
					Xml.parse(info, uploadInfoHandler);
				}
				catch (SAXException e)
				{
					return sendSAXExceptionMessage(handler, Value.Command_Backup_File, info);
				}

				if (uploadInfoHandler.getThisTimeStatus())
				{
					failtimes = 0;
					if (!uploadInfoHandler.getTotalStatus())
					{
						// After a chunk ending at 20479 the next starts at 20480, and
						// getNextPacket sets its end from the bytes actually read.
						packetInfo.start = packetInfo.end + 1;
						getNextPacket(is, packetInfo, temp);
					}
					else
					{
						setUploadStatus(true);
					}
				}
				else
				{
					failtimes++;
					if (failtimes > 3)
					{
						setUploadStatus(false);
					}
				}
			}
			else
			{
				setUploadStatus(false);
			}

			return 10;
		}
	}

	/**
	 * Any call ends the upload loop; status only chooses success or failure.
	 */
	private void setUploadStatus(boolean status)
	{
		uploadFileFinish = true;
		uploadFileSuccess = status;
	}

	/**
	 * An empty packet means the stream is exhausted, so the loop ends without a send and
	 * uploadFileSuccess keeps its current value.
	 */
	private void uploadPacket(URL url, Packet packetInfo)
	{
		if (packetInfo.content.length() > 0)
		{
			// A chunk ending at 20479 reports 20480 bytes uploaded.
			mUploadedLength = packetInfo.end + 1;

			httpHandler.uploadFile(packetInfo.content.toByteArray(), url, packetInfo.getRange());
		}
		else
		{
			uploadFileFinish = true;
		}
	}

	/**
	 * Fetches the file in ranged requests and accepts a chunk only if exactly mPacketLength bytes
	 * come back. A short or missing reply retries the same range, and the fourth consecutive
	 * failure returns 8. It returns 10 once the written count equals VCardFileLength, or 16 when
	 * cancel stops the loop.
	 */
	private int downloadFile(ContentValues content, Handler handler, URL url, OutputStream fos)
	{
		mDownloadedLength = 0;
		int downloadStart = 0;
		int downloadPacketFailTimes = 0;

		int vcardFileLength = Integer.valueOf(content.getAsString("VCardFileLength"));

		// A file shorter than one chunk is fetched in a single request of exactly its length, for
		// example 5000 bytes as range 0-4999.
		if (vcardFileLength < mPacketLength)
		{
			mPacketLength = vcardFileLength;
		}

		sendDownloadStartMessage(handler, vcardFileLength);

		// Must be true before the progress thread starts, or its loop would exit at once.
		mDownloading = true;

		sendDownloadProcessMessage(handler, vcardFileLength);

		try
		{
			while (!cancel)
			{
				// The range end is inclusive: start 0 with length 20480 asks for bytes 0-20479.
				int downloadEnd = downloadStart + mPacketLength - 1;

				byte[] res = downloadPacket(url, " bytes=" + downloadStart + "-" + downloadEnd);
				// Comparing with the requested length discards a partial reply, so the same range
				// is asked for again.
				if (res == null || res.length != mPacketLength)
				{
					downloadPacketFailTimes++;
					if (downloadPacketFailTimes > 3)
					{
						return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
					}
				}
				else
				{
					downloadStart += mPacketLength;

					downloadPacketFailTimes = 0;
					fos.write(res);
					fos.flush();

					mDownloadedLength += mPacketLength;
					// Completion needs an exact match, which the trimming of the last chunk below
					// makes reachable.
					if (mDownloadedLength == vcardFileLength)
					{
						fos.close();

						sendDownloadFinishMessage(handler);

						return 10;
					}

					// For a 50000-byte file the chunks are 20480, 10240, 10240 and a final 9040,
					// which brings the count to exactly 50000.
					if (mDownloadedLength < vcardFileLength)
					{
						if (vcardFileLength - mDownloadedLength < mPacketLength)
						{
							mPacketLength = vcardFileLength - mDownloadedLength;
						}
						else
						{
							mPacketLength = 1024 * 10;
						}
					}

				}
			}
			fos.close();
			return 16;
		}
		catch (Exception e)
		{
			return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
		}
		finally
		{
			// Clearing this on every exit ends the progress thread's loop.
			mDownloading = false;
			// Later transfers start again from the full packet length.
			mPacketLength = 1024 * 20;
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Returns the handler's last response bytes after the ranged request, which downloadFile
	 * checks for null and length.
	 */
	private byte[] downloadPacket(URL url, String range)
	{
		httpHandler.downloadPacket(url, range, null);
		return httpHandler.getResponsebytes();
	}

	/**
	 * Applies the current APN proxy, or none, then builds the encrypted request with command 901
	 * for backup or 902 for download, sends it and passes the reply to processResult. Any other
	 * command returns 15 without a network call. Synchronized so only one exchange at a time uses
	 * the shared HttpHandler and transfer fields through this method.
	 */
	public synchronized int process(int command, Handler handler, ContentValues content)
	{
		Proxy proxy = NqUtil.getApnProxy(context);
		if (proxy != null)
			httpHandler.setProxy(proxy);
		else
			httpHandler.NoProxy();
		
		switch (command)
		{
		case Value.Command_Backup_File:
			Request request = new Request(content, context);
			request.setCommand("901");
			byte[] array = request.getRequestBytes();
			return processResult(httpHandler.sendContactServerRequest(array), Value.Command_Backup_File, content, handler);
		case Value.Command_DownloadFile:
			request = new Request(content, context);
			request.setCommand("902");
			array = request.getRequestBytes();
			return processResult(httpHandler.sendContactServerRequest(array), Value.Command_DownloadFile, content, handler);
		default:
			return 15;
		}
	}

	/**
	 * Returns 8 with an error message when the handler holds no response bytes; otherwise it
	 * decrypts them and dispatches through the private process overload.
	 */
	public int processResult(int responseCode, int command, ContentValues content, Handler handler)
	{
		byte[] response = httpHandler.getResponsebytes();
		if (response == null)
			return sendSendReceiveErrorMessage(handler, command);

		String info = new String(Security.decrypt(response));
		return process(info, command, content, handler);
	}

	/**
	 * Wakes one thread waiting on this object's monitor; notify needs the monitor held, hence
	 * synchronized.
	 */
	public synchronized void next()
	{
		notify();
	}

	/**
	 * Only notifies, like next; the cancel flag is changed only by setCancel.
	 */
	public synchronized void cancel()
	{
		notify();
	}

	/**
	 * Posts the localized send/receive error text with arg1 27 and returns 16, the same for every
	 * command.
	 */
	private int sendSAXExceptionMessage(Handler handler, int command, String parsedInfo)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 27;

			String errorString = context.getString(R.string.SEND_RECEIVE_ERROR);
			msg.obj = errorString;
			handler.sendMessage(msg);
		}
		return 16;
	}

	/**
	 * Returns 8, and posts arg1 36 only when not cancelled, so a user cancel produces no error
	 * message.
	 */
	private int sendSendReceiveErrorMessage(Handler handler, int command)
	{
		if (handler != null && !cancel)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 36;
			handler.sendMessage(msg);
		}
		return 8;
	}

	/**
	 * Collects MessageCount entries named Message1..MessageN, removing each from content, and
	 * posts the first with arg1 27. A count of 0 posts the ErrorCode text instead, and nothing is
	 * posted when MessageCount is absent.
	 */
	private void sendMessage(ContentValues content, Handler handler, int command)
	{
		if (content.containsKey("MessageCount"))
		{
			int count = Integer.valueOf(content.getAsString("MessageCount"));
			Vector<String> vec = new Vector<String>();
			for (int i = 0; i < count; i++)
			{
				vec.add(content.getAsString("Message" + (i + 1)));
				content.remove("Message" + (i + 1));
			}
			if (handler != null)
			{
				Message msg = new Message();
				msg.what = 12;
				msg.arg1 = 27;
				if (vec.size() > 0)
					msg.obj = vec.elementAt(0);
				else
					msg.obj = "ErrCode = " + content.getAsString("ErrorCode");
				handler.sendMessage(msg);
			}
		}
	}

	public void setCommand(int command)
	{
	}

	/**
	 * Passes the flag on to the HttpHandler as well as setting the one the loops and progress
	 * thread poll.
	 */
	public void setCancel(boolean cancel)
	{
		this.cancel = cancel;
		httpHandler.setCancel(cancel);
	}

	public boolean checkWait()
	{
		return waiting;
	}

	/**
	 * Refills the packet with at most one buffer of bytes and sets end from start plus the count
	 * read. At end of stream it closes the stream and leaves the packet empty, which uploadPacket
	 * takes as the end of the upload. A read error ends the upload as failed.
	 */
	private void getNextPacket(InputStream is, Packet packetInfo, byte[] temp)
	{
		packetInfo.content.setLength(0);

		try
		{
			int count = is.read(temp);

			if (count > 0)
			{
				packetInfo.content.append(temp, 0, count);

				packetInfo.end = packetInfo.start + count - 1;
			}
			else
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			setUploadStatus(false);
		}
	}

	/**
	 * Uses arg1 21, the same code as the upload start message, with the file length in arg2.
	 */
	private void sendDownloadStartMessage(Handler handler, int vcardLength)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 21;
			msg.arg2 = vcardLength;

			handler.sendMessage(msg);
		}
	}

	/**
	 * Starts a thread that every 500 ms posts arg1 29 with mDownloadedLength plus the bytes of the
	 * chunk in flight from the HttpHandler. It stops on cancel, when mDownloading turns false, or
	 * when the count passes the file length, and it reads these fields without locking.
	 */
	private void sendDownloadProcessMessage(final Handler handler, final int vcardLength)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!cancel && mDownloadedLength <= vcardLength && mDownloading)
				{
					int downloaded = mDownloadedLength
							+ httpHandler.getCurrentResponseLength();

					if (handler != null)
					{
						Message msg = new Message();
						msg.what = 12;
						msg.arg1 = 29;
						msg.arg2 = downloaded;
						handler.sendMessage(msg);
					}

					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void sendDownloadFinishMessage(Handler handler)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 22;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Called only after a successful upload; the result of delete is not checked.
	 */
	private void deleteUploadFile(ContentValues content)
	{
		File file = new File(content.getAsString("UploadFileName"));
		if (file.exists())
		{
			file.delete();
		}
	}

	/**
	 * Returns 10, the same success code as a completed download.
	 */
	private int sendUploadFinishMessage(Handler handler)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 23;
			handler.sendMessage(msg);
		}

		return 10;
	}

	private void sendUploadStartMessage(Handler handler, int vcardLength)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 21;
			msg.arg2 = vcardLength;

			handler.sendMessage(msg);
		}
	}

	/**
	 * Uses arg1 29, the same progress code as the download progress thread.
	 */
	private void sendUploadProcessMessage(Handler handler, int currlen)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = 12;
			msg.arg1 = 29;
			msg.arg2 = currlen;

			handler.sendMessage(msg);
		}
	}
}
