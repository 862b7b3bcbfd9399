/*
 * Wraps the cashier platform's printer and cash-drawer devices behind one object used for receipt
 * printing. The constructor fetches both devices from the CashierManager system service and hands
 * them to an ESC/POS encoder, so raw ESC command bytes and the direct device calls reach the same
 * printer. Nearly every method forwards to the PrinterDevice and returns its int status unchanged,
 * and the short overloads only fill in fixed defaults. initialize() clears encoder state and
 * static EscCommand fields before re-initialising the device itself.
 */
package com.altenor.printeradapter;

import app.printer.escpos.EscCommand;
import app.printer.escpos.PrinterDeviceEsc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.CashierManager;
import android.hardware.DrawerDevice;
import android.hardware.PrinterDevice;

public class PrinterDeviceAdapter {
  public PrinterDevice printerDevice;
  public DrawerDevice drawerDevice;
  /**
   * Built from the two device fields above; setCharsetname and initialize both write its charset.
   */
  public PrinterDeviceEsc escEncoder;

  public void initialize() {
    // GBK is restored on every reset, replacing any name set earlier through setCharsetname.
    escEncoder.charset = "GBK";
    // Drops whatever pendingData the encoder still holds.
    escEncoder.pendingData = null;

	// Restore init state in printer document	
	EscCommand.justification = 0;
	// These EscCommand fields are static, so this reset applies process-wide, not just to this
	// adapter's encoder.
	EscCommand.printMode = 0;
	EscCommand.qrCode = null;	

    // The device is re-initialised only after the software-side state is cleared.
    printerDevice.initialize();
  }
  
  public int setCharsetname (String charsetName) {
      escEncoder.charset = charsetName;
      // Always returns 0; the name is only stored on the encoder, with no check that it names a
      // supported charset.
      return 0;
  }

  public PrinterDeviceAdapter(Context context, String printerModel) {
    // Both devices come from the platform's cashier system service.
    CashierManager	cManager = (CashierManager)context.getSystemService(CashierManager.CASHIER_SERVICE);

    printerDevice = cManager.getPrinterDevice(context);
    drawerDevice = cManager.getDrawerDevice(context);
    // The encoder gets the same device instances, so ESC data sent through it and the direct calls
    // below drive one printer.
    escEncoder = new PrinterDeviceEsc(printerDevice, drawerDevice);
  }

  public int cutPaper(int mode) {
    return printerDevice.cutPaper(mode);
  }

  public int cutPaper(int mode, int arg) {
    return printerDevice.cutPaper(mode, arg);
  }

  public int getErrorCode(int timeout) {
    return printerDevice.getErrorCode(timeout);
  }

  public String getPrinterName() {
    return printerDevice.getPrinterName();
  }

  public int getState() {
    return printerDevice.getState();
  }

  public int getState(int timeout) {
	  return printerDevice.getState(timeout);
  }

  public int getTransmitStatus(int n, byte[] status) {
    return printerDevice.getTransmitStatus(n, status);
  }

  public void powerOff() {
	  printerDevice.powerOff();
  }

  public void powerOn() {
    printerDevice.powerOn();
  }

  public int printAndFeed(int dots) {
    return printerDevice.printAndFeed(dots);
  }

  public int printAndFeedNLine(byte lines) {
    return printerDevice.printAndFeedNLine(lines);
  }

  public int printAndLineFeed() {
    return printerDevice.printAndLineFeed();
  }

  public int printAndReverseFeed(int dots) {
    return printerDevice.printAndReverseFeed(dots);
  }

  public int printAndReverseFeedNLine(byte lines) {
    return printerDevice.printAndReverseFeedNLine(lines);
  }

  public int printBarCode(int type, String data) {
    // Width, height, textPosition and align all default to 1.
    return printBarCode(type, data, 1, 1, 1, 1);
  }

  public int printBarCode(int type, String data, int width, int height, int textPosition, int align) {
    return printerDevice.printBarCode(type,data, width, height, textPosition, align);
  }

  public int printBitmap(Bitmap bitmap, byte mode) {
    // Defaults arg to 0 and align to 1.
    return printBitmap(bitmap, mode, (byte)0, 1);
  }

  public int printBitmap(Bitmap bitmap, byte mode, byte arg, int align) {
	return printerDevice.printBitmap(bitmap, mode, arg, align);
  }
  
  public int printImage(String filepath, byte mode, byte arg, int align) {
	// Default options decode the file at full size, with no scaling.
	BitmapFactory.Options options = new BitmapFactory.Options();

    Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
   	return printBitmap(bitmap, mode, arg, align);
  } 

  public int printQRCode(String data) {
   // Size, errorLevel and align all default to 1.
   return printQRCode(data, 1, 1, 1);
  }

  public int printQRCode(String data, int size, int errorLevel, int align) {
	return printerDevice.printQRCode(data, size, errorLevel, align);
  }

  public int printText(String text) {
    // Defaults align to 1, attribute to 0 and arg to 0.
    return printText(text, 1, 0, 0);
  }

  public int printText(String text, int align, int attribute, int arg) {
	return printerDevice.printText(text, align, attribute, arg);
  }

  public byte[] readData(int timeout) {
	return printerDevice.readData(timeout);
  }

  public int selectCharacterFont(byte font) {
	return printerDevice.selectCharacterFont(font);
  }

  public int selectPageMode() {
    return printerDevice.selectPageMode();
  }

  public int sendEscCommand(byte[] format, byte[] data) {
	// A null or empty format returns -3 without reaching the encoder; data is passed through
	// unchecked and may be null.
	if(format != null && format.length > 0) {
		return escEncoder.printData(format, data);
	} else {
		return -3;
	}
  }

  public int setCharacterSet(byte charset) {
    return printerDevice.setCharacterSet(charset);
  }

  public int setDefaultTextLineSpace() {
    return printerDevice.setDefaultTextLineSpace();
  }

  public int setJustification(int align) {
    return printerDevice.setJustification(align);
  }

  public int setLeftMargin(int margin) {
    return printerDevice.setLeftMargin(margin);
  }

  public int setPrintDensity(byte density) {
    return printerDevice.setPrintDensity(density);
  }

  public int setPrintSpeed(byte speed) {
    return printerDevice.setPrintSpeed(speed);
  }

  public int setTextLineSpace(byte space) {
    return printerDevice.setTextLineSpace(space);
  }

  public int writeData(byte[] data) {
    return printerDevice.writeData(data);
  }
}
