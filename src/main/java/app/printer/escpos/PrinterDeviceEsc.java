/*
 * Feeds a byte stream through EscCommand.parse, runs each recognized command, and prints the bytes
 * between commands as text in the current charset and style. printData walks the input by offset.
 * When a command is cut short at the end, it saves the remaining bytes in pendingData along with
 * cacheTime. The next call within 15000 ms prepends them, so a command can complete across calls.
 */
package app.printer.escpos;

import android.hardware.CashierException;
import android.hardware.DrawerDevice;
import android.hardware.PrinterDevice;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class PrinterDeviceEsc
{
	public PrinterDevice printer = null;
	public DrawerDevice  drawer  = null;
	/**
	 * Holds the bytes left unparsed by the previous printData call; cacheTime records when they
	 * were saved, and charset names the text encoding used by printText.
	 */
	public byte[]		  pendingData;
	public String		  charset;
	public long		  cacheTime;

	public PrinterDeviceEsc(PrinterDevice printerDevice, DrawerDevice drawerDev)
	{
		this.printer = printerDevice;
		this.drawer = drawerDev;

		this.pendingData = null;
		this.charset = "";

		this.cacheTime = 0;
	}

	/**
	 * Decodes from offset and collects characters until an ASCII one equals the first byte of any
	 * table command. It prints them with EscCommand's current justification and printMode and
	 * returns how many input bytes they used, or 0 if none. For example, "AB" followed by a
	 * command byte returns 2.
	 */
	public final int printText(byte[] data, int offset)
	{
		int parsedLen = 0;
		if (data == null)
		{
			return parsedLen;
		}

		ByteArrayInputStream is = new ByteArrayInputStream(
				data, offset, data.length - offset);
		InputStreamReader isr = null;
		try
		{
			// A charset name the reader rejects falls back to the platform default.
			isr = new InputStreamReader(is, this.charset);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			isr = new InputStreamReader(is);
		}

		BufferedReader reader = new BufferedReader(isr);

		StringBuffer sb = new StringBuffer();
		int ch = 0;
		try
		{
			while ((ch = reader.read()) != -1)
			{
				boolean escFound = false;
				boolean isAscii = ch < 0x80;
				if (isAscii)
				{
					for (int index = 0; index < EscCommand.commands.length;
							index++)
					{
						if (EscCommand.commands[index].command[0] == (byte) (0xFF & ch))
						{
							escFound = true;
							break;
						}
					}

				}

				if (escFound)
				{
					break;
				}

				sb.append((char) ch);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (sb.length() > 0)
		{
			printer.printText(sb.toString(),
					EscCommand.justification, EscCommand.printMode, 0);
			try
			{
				// The count comes from re-encoding the text because the buffered reader may have
				// read ahead; if the whole remainder was read, all of it counts as consumed.
				parsedLen = sb.toString().getBytes(this.charset).length;
			}
			catch (Exception e1)
			{
				parsedLen = sb.toString().getBytes().length;
			}

			if (ch == -1)
			parsedLen = data.length - offset;
		}
		return parsedLen;
	}

	/**
	 * Returns the offset reached, that is, the bytes of the possibly merged input handled in this
	 * call.
	 */
	public int printData(byte[] data, byte[] pendingData)
	{
		StringBuffer sb;
		int parsedLenWithSystemESC;
		if ((data == null) || (data.length <= 0))
		{
			Log.v("PrinterDeviceEsc", "start print data: input data is null!!");
			return -1;
		}

		if (data.length > 500)
		{
			Log.v("PrinterDeviceEsc",
					"start print data: totalLength=" + data.length);
		}

		for (int index = 0; index <= data.length / 500; index++)
		{
			sb = new StringBuffer();
			for (int i = 0; i < 500; i++)
			{
				int dataIndex = index * 500 + i;
				if (dataIndex >= data.length)
				{
					break;
				}

				String hexStr = Integer.toHexString(0xff & data[dataIndex]);
				if (hexStr.length() == 1)
				{
					hexStr = '0' + hexStr;
				}
				sb.append(hexStr);
			}

			Log.v("PrinterDeviceEsc", "start print data: " + sb.toString());
		}

		int parsedLen = -1;
		int offset = 0;
		while (offset < data.length)
		{
			try
			{
				long currentTime = System.currentTimeMillis();

				byte[] temp = null;

				// Pending bytes are prepended at most once per call and only if saved less than
				// 15000 ms ago; older ones are not used.
				if ((this.pendingData != null)
						&& (currentTime - this.cacheTime < 15000L))
				{
					temp = new byte[this.pendingData.length + data.length];

					System.arraycopy(this.pendingData, 0, temp, 0, this.pendingData.length);

					System.arraycopy(data, 0, temp, this.pendingData.length,
							data.length);

					data = temp;
					this.pendingData = null;
				}

				EscCommand escCommand = EscCommand.parse(data, offset, data.length - offset);

				if (escCommand != null)
				{
					Log.d("PrinterDeviceEsc", "escCommand:" + escCommand.toString());
					parsedLenWithSystemESC = escCommand.getLength();
					escCommand.execute(this.printer, this.drawer);
				}
				else
				{
					parsedLenWithSystemESC = printText(data, offset);
				}

				// A negative length skips one byte. A zero result means no progress: the first
				// zero records the offset in parsedLen, and the next pass at the same offset
				// yields zero again and ends the loop.
				if (parsedLenWithSystemESC < 0)
				{
					offset++;
				}

				else if (parsedLenWithSystemESC != 0)
				{
					offset += parsedLenWithSystemESC;
				}
				else
				{
					if (parsedLen >= 0) {
						break;
					}

					parsedLen = offset;
				}
			}
			catch (CashierException e)
			{
				// A bitmap short of data stops parsing here, and the bytes from this offset are
				// saved as pending.
				parsedLen = offset;
				break;
			}
	    }

		if (parsedLen >= 0)
		{
			this.pendingData = new byte[data.length - parsedLen];
			this.cacheTime = System.currentTimeMillis();
			System.arraycopy(data, parsedLen, this.pendingData, 0,
					data.length - parsedLen);
			int length = this.pendingData.length;
			int index;
			// Scans the table until an entry's pattern is longer than the pending bytes or matches
			// their start, with 26 (0x1a) matching anything. Only a scan that passes every entry
			// leaves index at the table length.
			for (index = 0; (index < EscCommand.commands.length)
					&& (this.pendingData.length >= EscCommand.commands[index]
							.getLength()); index++)
			{
				boolean isSystemESC = true;
				for (int i = 0; i < EscCommand.commands[index].command.length; i++)
				{
					if (i >= length)
					{
						break;
					}
					else if ((this.pendingData[i] != EscCommand.commands[index].command[i])
							&& (EscCommand.commands[index].command[i] != 26))
					{
						isSystemESC = false;
						break;
					}
				}

				if (isSystemESC)
				{
					break;
				}
			}

			// only drop the pending data when no known command could start it
			if (index == EscCommand.commands.length)
			{
				Log.d("PrinterDeviceEsc", "escCommand: not an system recognized ESC command,drop!!" + Arrays.toString(this.pendingData));
				this.pendingData = null;
			}
		}
		return offset;
	}
}
