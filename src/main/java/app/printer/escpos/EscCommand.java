/*
 * Parses printer control byte streams into commands and runs them against a printer and a cash
 * drawer. parse walks the static commands table in order and matches each pattern against the
 * input, where a 0x1a byte in a pattern matches any input byte. It then reads any parameter bytes
 * that follow the pattern into commandData. execute either changes static formatting state
 * (printMode bits, justification, pending QR settings) or calls the printer or drawer directly.
 * That state is static, so it persists across commands and calls, and a style command must run
 * before the text it should affect.
 */
package app.printer.escpos;

import android.graphics.Bitmap;
import android.hardware.CashierException;
import android.hardware.DrawerDevice;
import android.hardware.PrinterDevice;
import android.util.Log;

public class EscCommand
{
	/**
	 * Starting value of printMode: no style bits set.
	 */
	private static final int EscPrintModeFontA = 0;

	/**
	 * Names appended to desc when parse decodes a select-print-mode byte; execute does not use
	 * them.
	 */
	enum PrintMode
	{
		EscPrintModeBlackDisable, EscPrintModeBlack, EscPrintModeDoubleHeighDisable, EscPrintModeDoubleHeigh, EscPrintModeDoubleWidthDisable, EscPrintModeDoubleWidth, EscPrintModeUnderLineDisable, EscPrintModeUnderLine
	}

	/**
	 * Names appended to desc when parse decodes a select-character-mode byte.
	 */
	enum CharacterMode
	{
		EscCharacterModeDoubleHeighDisable, EscCharacterModeDoubleHeigh, EscCharacterModeDoubleWidthDisable, EscCharacterModeDoubleWidth
	}

	/**
	 * Alignment codes stored in the static justification field and passed to setJustification and
	 * printQRCode.
	 */
	private static final int EscAlignCenter = 1;

	private static final int EscAlignLeft = 0;

	/**
	 * Settings gathered by the separate size, error-level and value commands and consumed by the
	 * print-QR command; errorLevel starts at 50 when built through this constructor.
	 */
	public class QrCodeParams
	{
		public int	  size;
		public String content;
		public int	  errorLevel;

		public QrCodeParams(int size, String content)
		{
			this.size = size;
			this.content = content;
			this.errorLevel = 50;
		}
	}

	/**
	 * parse copies the matching table entry's action, and execute switches on it.
	 */
	enum EscAction
	{
		EscActionDoubleWidth, EscActionDoubleWidthDisable, EscActionDoubleHeigh, EscActionDoubleHeighDisable, EscActionSelectPrintMode, EscActionSelectCharaceterMode, EscActionSetBlack, EscActionSetUnderLine, EscActionSetFontSize,

		EscActionAligenCenter, EscActionAligenLeft,

		EscActionSetQrcodeSize, EscActionSetQrcodeErrorLevel, EscActionSetQrcodeValue, EscActionPrintQrcode,

		EscActionFeedPaper,

		EscActionCutPaper,

		EscActionOpenDrawer,

		EscActionPrintBitmap,
	}

	public EscAction action;

	/**
	 * For table entries this is the pattern. For parsed commands it holds the actual matched input
	 * bytes, wildcard positions included, while commandData holds the parameter bytes after them
	 * and desc a readable summary set only by the two mode-select commands.
	 */
	public byte[]	  command;
	public byte[]	  commandData;
	public String	  desc;

	/**
	 * Formatting state shared by every instance and read when text is printed. In printMode,
	 * execute uses 0x02 for black, 0x04 for underline, 0x10 for double height and 0x20 for double
	 * width.
	 */
	public static int		   printMode	   = EscPrintModeFontA;
	public static int		   justification   = EscAlignLeft;
	public static QrCodeParams qrCode		   = null;

	/**
	 * Tried in order and the first match wins. For example, 1d 21 01 becomes EscActionDoubleHeigh
	 * even though the later EscActionSetFontSize pattern 1d 21 also matches it. Meanwhile 1d 21 05
	 * falls through to EscActionSetFontSize with parameter 05.
	 */
	public static final EscCommand[] commands = {

			new EscCommand(EscAction.EscActionDoubleWidth, new byte[] { 0x1b, 0x0e }),

			new EscCommand(EscAction.EscActionDoubleWidthDisable, new byte[] { 0x1b, 0x14 }),

			new EscCommand(EscAction.EscActionDoubleHeigh, new byte[] { 0x1d, 0x21, 0x01 }),

			new EscCommand(EscAction.EscActionDoubleHeighDisable, new byte[] { 0x1d, 0x21, 0x00 }),

			new EscCommand(EscAction.EscActionAligenCenter, new byte[] { 0x1b, 0x61, 0x01 }),

			new EscCommand(EscAction.EscActionAligenLeft, new byte[] { 0x1b, 0x61, 0x00 }),

			new EscCommand(EscAction.EscActionSelectPrintMode, new byte[] { 0x1b, 0x21 }),
			new EscCommand(EscAction.EscActionSelectCharaceterMode, new byte[] { 0x1c, 0x21 }),
			new EscCommand(EscAction.EscActionSetBlack, new byte[] { 0x1b, 0x45 }),
			new EscCommand(EscAction.EscActionSetUnderLine, new byte[] { 0x1c, 0x2d }),
			new EscCommand(EscAction.EscActionSetUnderLine, new byte[] { 0x1b, 0x2d }),
			new EscCommand(EscAction.EscActionSetFontSize, new byte[] { 0x1d, 0x21 }),

			new EscCommand(EscAction.EscActionSetQrcodeErrorLevel, new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45 }),
			new EscCommand(EscAction.EscActionSetQrcodeSize, new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43 }),
			new EscCommand(EscAction.EscActionSetQrcodeValue, new byte[] { 0x1d, 0x28, 0x6b, 0x1a, 0x1a, 0x31, 0x50, 0x30 }),
			new EscCommand(EscAction.EscActionPrintQrcode, new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 }),

			new EscCommand(EscAction.EscActionFeedPaper, new byte[] { 0x1b, 0x64 }),

			new EscCommand(EscAction.EscActionCutPaper, new byte[] { 0x1d, 0x56, 0x1a }),

			new EscCommand(EscAction.EscActionOpenDrawer, new byte[] { 0x1b, 0x70, 0x1a }),

			new EscCommand(EscAction.EscActionPrintBitmap, new byte[] { 0x1d, 0x76, 0x30, 0x1a, 0x1a, 0x1a, 0x1a, 0x1a }) };

	/**
	 * Formats bytes as two-digit lowercase hex joined by ", ", e.g. {0x0a, 0xff} gives "0a, ff";
	 * null gives "null" and an empty array gives no digits.
	 */
	public static String toHex(byte[] buffer)
	{
		if (buffer == null)
		{
			return "null";
		}
		if (buffer.length == 0)
		{
			return "";
		}

		StringBuffer bufStr = new StringBuffer();
		for (int i = 0; i < buffer.length; i++)
		{
			// Masking with 0xff keeps a negative byte from printing as eight hex digits, and the
			// padding keeps every byte two characters wide.
			String hexStr = Integer.toHexString(0xff & buffer[i]);
			if (hexStr.length() == 1)
			{
				hexStr = '0' + hexStr;
			}
			bufStr.append(hexStr);
			if (i < buffer.length - 1)
			{
				bufStr.append(", ");
			}
		}

		return bufStr.toString();
	}

	/**
	 * Builds a table entry; commandData and desc stay null, so getLength reports just the pattern
	 * length.
	 */
	public EscCommand(EscAction action, byte[] command)
	{
		this.action = action;
		this.command = command;
		this.commandData = null;
		this.desc = null;
	}

	/**
	 * Copies length bytes of the input starting at offset, so the parsed command keeps the real
	 * bytes at wildcard positions; the QR-value and bitmap handling later read sizes from them.
	 */
	public EscCommand(EscAction action, byte[] data, int offset, int length)
	{
		this.action = action;
		this.command = new byte[length];

		System.arraycopy(data, offset, this.command, 0, length);
		this.commandData = null;
		this.desc = null;

	}

	/**
	 * Returns the first table command whose pattern fully matches data at offset and whose
	 * parameter bytes all fit within length, or null if none. A command whose parameters are cut
	 * short is dropped and later table entries are still tried. A bitmap with too little pixel
	 * data throws CashierException instead, so the caller can keep the bytes for later.
	 */
	public static EscCommand parse(byte[] data, int offset, int length)
			throws CashierException
	{
		EscCommand escCommand = null;

		for (int index = 0; index < commands.length; index++)
		{
			boolean matched = false;

			int i = 0;

			for (i = 0; i < commands[index].command.length; i++)
			{
				// Running out of input before the pattern ends leaves i below the pattern length,
				// so the match is not counted.
				if (i >= length)
				{
					matched = false;
					break;
				}

				else if ((data[offset + i] == commands[index].command[i])
						|| (commands[index].command[i] == 0x1a))
				{
					matched = true;
				}
				else
				{
					matched = false;
					break;
				}
			}

			// Only a full pass over the pattern sets matched here, so a partial prefix never
			// counts.
			if (i == commands[index].command.length)
			{
				matched = true;
			}

			if (matched)
			{
				escCommand = new EscCommand(commands[index].action, data,
						offset, i);

				// Here i equals the pattern length, so data[offset + i] is the first byte after
				// the pattern.
				switch (escCommand.action)
				{
					// These commands carry no bytes beyond their pattern.
					case EscActionDoubleWidth :
					case EscActionDoubleWidthDisable :
					case EscActionDoubleHeigh :
					case EscActionDoubleHeighDisable :
					case EscActionAligenCenter :
					case EscActionAligenLeft :
					case EscActionCutPaper :
					case EscActionPrintQrcode :
						// do nothing
						break;
					case EscActionSelectPrintMode :
					{
						// Needs one parameter byte after the pattern; without it the match is
						// dropped and the table search continues.
						if (i + 1 > length)
						{
							matched = false;
							escCommand = null;
							break;
						}
						else
						{
							escCommand.commandData = new byte[1];

							escCommand.commandData[0] = data[i + offset];
						}

						// Lists the recognized bits in a fixed order: a mode byte of 0x18 gives
						// "EscPrintModeBlack, EscPrintModeDoubleHeigh", and 0x00 gives an empty
						// desc.
						StringBuffer modeDesc = new StringBuffer();
						int nMode = 0xff & escCommand.commandData[0];
						boolean first = true;
						if ((nMode & 0x08) != 0)
						{
							modeDesc.append("" + PrintMode.EscPrintModeBlack);
							first = false;
						}
						if ((nMode & 0x10) != 0)
						{
							modeDesc.append((first ? "" : ", ") + PrintMode.EscPrintModeDoubleHeigh);
							first = false;
						}
						if ((nMode & 0x20) != 0)
						{
							modeDesc.append((first ? "" : ", ") + PrintMode.EscPrintModeDoubleWidth);
							first = false;
						}
						if ((nMode & 0x80) != 0)
						{
							modeDesc.append((first ? "" : ", ") + PrintMode.EscPrintModeUnderLine);
						}
						escCommand.desc = modeDesc.toString();
						break;
					}
					case EscActionSetBlack :
					case EscActionSetUnderLine :
					case EscActionSetFontSize :
					{
						if (i + 1 > length)
						{
							matched = false;
							escCommand = null;
						}
						else
						{
							escCommand.commandData = new byte[1];

							escCommand.commandData[0] = data[i + offset];
						}
						break;
					}
					case EscActionFeedPaper :
					{
						if (i + 1 > length)
						{
							matched = false;
							escCommand = null;
						}
						else
						{
							escCommand.commandData = new byte[1];

							escCommand.commandData[0] = data[i + offset];
						}
						break;
					}
					case EscActionSelectCharaceterMode :
					{
						if (i + 1 > length)
						{
							matched = false;
							escCommand = null;
							break;
						}
						else
						{
							escCommand.commandData = new byte[1];

							escCommand.commandData[0] = data[i + offset];
						}

						StringBuffer modeDesc = new StringBuffer();
						int nMode = 0xff & escCommand.commandData[0];
						// Bits 0x04 and 0x08 map to double width and double height in that order;
						// other bits are ignored.
						if ((nMode & 0x04) != 0)
						{
							modeDesc.append("" + CharacterMode.EscCharacterModeDoubleWidth);
						}
						if ((nMode & 0x08) != 0)
						{
							modeDesc.append((modeDesc.length() == 0 ? "" : ", ") + CharacterMode.EscCharacterModeDoubleHeigh);
						}
						escCommand.desc = modeDesc.toString();
						break;
					}
					case EscActionSetQrcodeSize :
					{
						if (i + 1 > length)
						{
							matched = false;
							escCommand = null;
						}
						else
						{
							escCommand.commandData = new byte[1];

							escCommand.commandData[0] = data[i + offset];
						}
						break;
					}
					case EscActionSetQrcodeErrorLevel :
					{
						if (i + 1 > length)
						{
							matched = false;
							escCommand = null;
						}
						else
						{
							escCommand.commandData = new byte[1];

							escCommand.commandData[0] = data[i + offset];
						}
						break;
					}
					case EscActionSetQrcodeValue :
					{
						// The two wildcard bytes of the pattern form a low-byte-first length, less
						// 3 for the three pattern bytes after it. For example, 0x0b then 0x00
						// gives 11 - 3 = 8 content bytes.
						int lengthHigh = escCommand.command[4] & 0xff;
						int lengthLow = escCommand.command[3] & 0xff;
						int valueLen = 256 * lengthHigh + lengthLow - 3;

						// The content must fit in what remains after the pattern, or the match is
						// dropped.
						if (valueLen > length - escCommand.command.length)
						{
							matched = false;
							escCommand = null;
						}
						else
						{
							escCommand.setCommandData(data, (offset
									+ escCommand.command.length), valueLen);
						}
						break;
					}
					case EscActionOpenDrawer :
					{
						// Needs two parameter bytes after the three-byte pattern, whose last byte
						// is a wildcard.
						if (i + 2 > length)
						{
							matched = false;
							escCommand = null;
						}
						else
						{
							escCommand.commandData = new byte[2];

							escCommand.commandData[0] = data[i + offset];
							escCommand.commandData[1] = data[i + offset + 1];
						}
						break;
					}
					case EscActionPrintBitmap :
					{
						// Width comes from bytes 4-5 and height from bytes 6-7, low byte first,
						// all wildcards in the pattern. Width counts bytes per row, so xl=2 and
						// yl=3 with both high bytes 0 need 6 data bytes.
						int xl = escCommand.command[4] & 0xff;
						int xh = escCommand.command[5] & 0xff;
						int yl = escCommand.command[6] & 0xff;
						int yh = escCommand.command[7] & 0xff;
						int imageWidth = xh * 256 + xl;
						int imageHeight = yh * 256 + yl;
						int datalength = imageWidth * imageHeight;

						// Missing pixel data throws rather than returning null, so
						// PrinterDeviceEsc stops at this offset and keeps the rest as pending
						// data.
						if (i + datalength > length)
						{
							throw new CashierException("bitmap data lack");
						}

						escCommand.setCommandData(data, (offset
								+ escCommand.command.length), datalength);
					}
						break;
					default :
					{
						matched = false;
						break;
					}
				}

				if (matched)
				{
					return escCommand;
				}
			}
		}
		return null;
	}

	/**
	 * Number of input bytes a parsed command covers, pattern plus parameters: feed paper is 2 + 1
	 * = 3. Returns -1 when there is no pattern, which PrinterDeviceEsc handles by skipping one
	 * byte.
	 */
	public int getLength()
	{
		int length = -1;

		if ((this.command != null) && (this.command.length > 0))
		{
			length = this.command.length;
			if (this.commandData != null)
			{
				length += this.commandData.length;
			}
		}

		return length;
	}

	/**
	 * Copies length bytes from offset into a new commandData array. Returns -3, leaving
	 * commandData unchanged, when the source is null or shorter than length; otherwise it returns
	 * the source array's total length rather than the copied count. parse ignores the result.
	 */
	public int setCommandData(byte[] commandData, int offset, int length)
	{
		int retVal = -1;
		if ((commandData == null) || (commandData.length < length))
		{
			retVal = -3;
		}
		else
		{
			this.commandData = new byte[length];
			System.arraycopy(commandData, offset, this.commandData, 0, length);
			retVal = commandData.length;
		}
		return retVal;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("EscCommand{").append("action=").append(this.action).append(
				", command=[").append(toHex(this.command)).append(
				"], commandData=[").append(toHex(this.commandData)).append(
				"], desc=").append(this.desc).append("}");

		return sb.toString();
	}

	/**
	 * Style and alignment commands update the static state used by later printing, and the QR
	 * setting commands only fill qrCode. Cut, feed, align, QR print, drawer and bitmap commands
	 * call the devices. Cases that read commandData expect it filled, as parse does.
	 */
	public void execute(PrinterDevice printer, DrawerDevice drawerDevice)
	{
		switch (action)
		{
			case EscActionDoubleWidth :

				printMode |= 0x20;
				break;

			case EscActionDoubleWidthDisable :

				printMode &= ~0x20;
				break;

			case EscActionDoubleHeigh :

				printMode |= 0x10;
				break;

			case EscActionDoubleHeighDisable :

				printMode &= ~0x10;
				break;

			case EscActionSetBlack :
				// Any nonzero parameter sets bit 0x02, and zero clears it.
				if ((0xff & commandData[0]) != 0)
				{
					printMode |= 0x02;
				}
				else
				{
					printMode &= ~0x02;

				}

				break;

			case EscActionSetUnderLine :
			{
				if ((commandData[0] & 0xff) != 0)
				{
					printMode |= 0x04;
				}
				else
				{
					printMode &= ~0x04;

				}

				break;
			}

			// This only sets bits and never clears them: input bits 0x08, 0x10 and 0x20 become
			// printMode bits 0x02, 0x10 and 0x20, and 0x80 is only logged.
			case EscActionSelectPrintMode :

				int nMode = 0xff & commandData[0];
				if ((nMode & 0x08) != 0)
				{
					printMode |= 0x02;
				}
				if ((nMode & 0x10) != 0)
				{
					printMode |= 0x10;
				}
				if ((nMode & 0x20) != 0)
				{
					printMode |= 0x20;
				}

				if ((nMode & 0x80) != 0)
				{
					Log.w("EscCommand", "not support PrintModeUnderLine");
				}

				break;

			// Also only sets bits: 0x04 turns on double width (0x20) and 0x08 double height
			// (0x10).
			case EscActionSelectCharaceterMode :
				if ((0xff & commandData[0] & 0x04) != 0)
				{
					printMode |= 0x20;
				}
				if ((0xff & commandData[0] & 0x08) != 0)
				{
					printMode |= 0x10;
				}

				break;

			case EscActionSetFontSize :
			{
				// the font size is read but not applied
				byte fontSize = commandData[0];

				break;
			}

			case EscActionCutPaper :
			{
				printer.cutPaper(1);
				break;
			}

			case EscActionFeedPaper :
			{
				printer.printAndFeedNLine(commandData[0]);
				break;
			}

			case EscActionAligenCenter :
			{
				justification = EscAlignCenter;
				printer.setJustification(justification);
				break;
			}

			case EscActionAligenLeft :
			{
				justification = EscAlignLeft;
				printer.setJustification(justification);
				break;
			}

			case EscActionSetQrcodeSize :
			{
				// Size is the parameter times 36, so 3 gives 108; a new qrCode starts with empty
				// content and error level 50.
				if (qrCode == null)
				{
					qrCode = new QrCodeParams((commandData[0] * 36), "");
				}
				else
				{
					qrCode.size = commandData[0] * 36;

				}
				break;
			}

			case EscActionSetQrcodeErrorLevel :
			{
				if (qrCode == null)
				{
					// A qrCode created here gets size 250 until a size command overrides it.
					qrCode = new QrCodeParams(250, "");
					qrCode.errorLevel = commandData[0];
				}
				else
				{
					qrCode.errorLevel = commandData[0];
				}

				break;
			}

			case EscActionSetQrcodeValue :
			{
				// Content bytes are decoded with the platform default charset.
				String text = new String(commandData);
				if (qrCode == null)
				{
					qrCode = new QrCodeParams(250, text);
				}
				else
				{
					qrCode.content = text;
				}
				break;
			}

			case EscActionPrintQrcode :
			{
				// Without a prior QR setting command nothing is printed. The settings stay in
				// qrCode, so a later print repeats the same code.
				if (qrCode != null)
				{
					printer.printQRCode(qrCode.content, qrCode.size,
							qrCode.errorLevel, justification);
				}

				break;
			}

			case EscActionOpenDrawer :
			{
				drawerDevice.openCashierDrawer();
				break;
			}

			case EscActionPrintBitmap :
			{
				// Rebuilds the raster. Each data byte covers 8 pixels left to right, starting from
				// its high bit; a set bit is drawn black and a clear bit white. A row of
				// imageWidth bytes is therefore 8 * imageWidth pixels wide.
				int xl = command[4] & 0xff;
				int xh = command[5] & 0xff;
				int yl = command[6] & 0xff;
				int yh = command[7] & 0xff;

				int imageWidth = xl + xh * 256;
				int imageHeight = yl + yh * 256;
				Bitmap bitmap = Bitmap.createBitmap(
				        8 * imageWidth,
				        imageHeight,
				        Bitmap.Config.ARGB_8888);

				for (int i = 0; i < imageHeight; i++)
				{
					for (int j = 0; j < imageWidth; j++)
					{
						// Bytes are read in row-major order, so row i starts at byte imageWidth *
						// i.
						byte dataIn = commandData[imageWidth * i + j];

						for (int k = 0x80, index = 0; k != 0; k >>>= 1, index++)
						{
							if ((dataIn & k) != 0)
							{
								bitmap.setPixel(8 * j + index, i, 0xff000000);
							}
							else
							{
								bitmap.setPixel(8 * j + index, i, 0xffffffff);
							}
						}
					}
				}

				printer.printBitmap(bitmap, (byte) 1);
				break;
			}

			default :
			{
				Log.w("EscCommand", "unsupport execute print action");
				break;
			}
		}
	}

}
