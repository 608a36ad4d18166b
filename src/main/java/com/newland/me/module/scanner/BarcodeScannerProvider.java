/*
 * Supplies barcode scanners for a device session, and only the name "DEFAULT_SCANNER" yields one.
 * getDefault goes through that same lookup, so each call builds a new DefaultBarcodeScanner. The
 * module reports itself as the standard common barcode scanner type, with no extended type.
 */
package com.newland.me.module.scanner;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

public class BarcodeScannerProvider extends AbstractDeviceModule implements BarcodeScannerManager{
	
	public BarcodeScannerProvider(DeviceSession deviceSession) {
		super(deviceSession);
	}

	@Override
	public BarcodeScanner getBarcodeScanner(String scannerName) {
		if("DEFAULT_SCANNER".equals(scannerName)){
			return new DefaultBarcodeScanner();
		}
		// Any other name, including null, gets null rather than an exception.
		return null;
	}

	@Override
	public BarcodeScanner getDefault() {
		return getBarcodeScanner("DEFAULT_SCANNER");
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_BARCODESCANNER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

    @Override
    public boolean isStandardModule() {
        return true;
    }

}
