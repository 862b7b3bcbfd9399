package com.altenor.printeradapter;

import app.printer.escpos.EscCommand;
import app.printer.escpos.PrinterDeviceEsc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.CashierManager;
import android.hardware.DrawerDevice;
import android.hardware.PrinterDevice;

/**
 * Forwards nearly every call unchanged to the PrinterDevice from the "cashier" service, so return
 * codes are the device's own. Only sendEscCommand goes through escEncoder.
 */
public class PrinterDeviceAdapter {
  public PrinterDevice printerDevice;
  public DrawerDevice drawerDevice;
  public PrinterDeviceEsc escEncoder;

  public void initialize() {
    // The encoder is reset before the device. Its charset goes back to GBK and pending data is
    // cleared.
    escEncoder.charset = "GBK";
    escEncoder.pendingData = null;

	// Restore init state in printer document	
	EscCommand.justification = 0;
	// These EscCommand fields are static, so this reset affects every adapter in the process, not
	// just this one.
	EscCommand.printMode = 0;
	EscCommand.qrCode = null;	

    printerDevice.initialize();
  }
  
  public int setCharsetname (String charsetName) {
      // Always returns 0. The name is stored as given and only used when escEncoder encodes.
      escEncoder.charset = charsetName;
      return 0;
  }

  public PrinterDeviceAdapter(Context context, String printerModel) {
    // Throws a ClassCastException if the "cashier" service is not a CashierManager.
    CashierManager	cManager = (CashierManager)context.getSystemService("cashier");

    printerDevice = cManager.getPrinterDevice(context);
    drawerDevice = cManager.getDrawerDevice(context);
    // The encoder gets the same printer and drawer handles, so ESC output and direct calls reach
    // the same hardware.
    escEncoder = new PrinterDeviceEsc(printerDevice, drawerDevice);
  }

  public int cutPaper(int paramInt) {
    return printerDevice.cutPaper(paramInt);
  }

  public int cutPaper(int paramInt1, int paramInt2) {
    return printerDevice.cutPaper(paramInt1, paramInt2);
  }

  public int getErrorCode(int paramInt) {
    return printerDevice.getErrorCode(paramInt);
  }

  public String getPrinterName() {
    return printerDevice.getPrinterName();
  }

  public int getState() {
    return printerDevice.getState();
  }

  public int getState(int paramInt) {
	  return printerDevice.getState(paramInt);
  }

  public int getTransmitStatus(int paramInt, byte[] paramArrayOfByte) {
    return printerDevice.getTransmitStatus(paramInt, paramArrayOfByte);
  }

  public void powerOff() {
	  printerDevice.powerOff();
  }

  public void powerOn() {
    printerDevice.powerOn();
  }

  public int printAndFeed(int paramInt) {
    return printerDevice.printAndFeed(paramInt);
  }

  public int printAndFeedNLine(byte paramByte) {
    return printerDevice.printAndFeedNLine(paramByte);
  }

  public int printAndLineFeed() {
    return printerDevice.printAndLineFeed();
  }

  public int printAndReverseFeed(int paramInt) {
    return printerDevice.printAndReverseFeed(paramInt);
  }

  public int printAndReverseFeedNLine(byte paramByte) {
    return printerDevice.printAndReverseFeedNLine(paramByte);
  }

  public int printBarCode(int paramInt, String data) {
    // Defaults all four trailing arguments to 1.
    return printBarCode(paramInt, data, 1, 1, 1, 1);
  }

  public int printBarCode(int paramInt1, String data, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
    return printerDevice.printBarCode(paramInt1,data, paramInt3, paramInt4, paramInt5, paramInt6);
  }

  public int printBitmap(Bitmap paramBitmap, byte paramByte) {
    // Defaults to (byte)0 and 1 for the last two arguments.
    return printBitmap(paramBitmap, paramByte, (byte)0, 1);
  }

  public int printBitmap(Bitmap paramBitmap, byte paramByte1, byte paramByte2, int paramInt) {
	return printerDevice.printBitmap(paramBitmap, paramByte1, paramByte2, paramInt);
  }
  
  public int printImage(String filepath, byte paramInt1, byte paramByte, int paramInt3) {
	// Default options decode the image at full size.
	BitmapFactory.Options options = new BitmapFactory.Options();

    Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
   	return printBitmap(bitmap, paramInt1, paramByte, paramInt3);
  } 

  public int printQRCode(String data) {
   return printQRCode(data, 1, 1, 1);
  }

  public int printQRCode(String data, int paramInt3, int paramInt4, int paramInt5) {
	return printerDevice.printQRCode(data, paramInt3, paramInt4, paramInt5);
  }

  public int printText(String paramString1) {
    // Defaults to 1, 0, 0 for the trailing arguments.
    return printText(paramString1, 1, 0, 0);
  }

  public int printText(String paramString1, int paramInt, int paramInt2, int paramInt3) {
	return printerDevice.printText(paramString1, paramInt, paramInt2, paramInt3);
  }

  public byte[] readData(int paramInt) {
	return printerDevice.readData(paramInt);
  }

  public int selectCharacterFont(byte paramByte) {
	return printerDevice.selectCharacterFont(paramByte);
  }

  public int selectPageMode() {
    return printerDevice.selectPageMode();
  }

  public int sendEscCommand(byte[] format, byte[] data) {
	// A null or empty format returns -3 without reaching the encoder. data is not checked here.
	if(format != null && format.length > 0) {
		return escEncoder.printData(format, data);
	} else {
		return -3;
	}
  }

  public int setCharacterSet(byte paramByte) {
    return printerDevice.setCharacterSet(paramByte);
  }

  public int setDefaultTextLineSpace() {
    return printerDevice.setDefaultTextLineSpace();
  }

  public int setJustification(int paramInt) {
    return printerDevice.setJustification(paramInt);
  }

  public int setLeftMargin(int paramInt) {
    return printerDevice.setLeftMargin(paramInt);
  }

  public int setPrintDensity(byte paramByte) {
    return printerDevice.setPrintDensity(paramByte);
  }

  public int setPrintSpeed(byte paramByte) {
    return printerDevice.setPrintSpeed(paramByte);
  }

  public int setTextLineSpace(byte paramByte) {
    return printerDevice.setTextLineSpace(paramByte);
  }

  public int writeData(byte[] paramArrayOfByte) {
    return printerDevice.writeData(paramArrayOfByte);
  }
}
