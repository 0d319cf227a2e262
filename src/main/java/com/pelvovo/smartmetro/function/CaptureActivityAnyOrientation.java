package com.pelvovo.smartmetro.function;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Subclass of CaptureActivity so that its screen orientation can be set
 * separately in the manifest.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
