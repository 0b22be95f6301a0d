package com.vm.shadowsocks;

public class NdkJniUtils {

    // Used to load the 'native-lib' library.
    static {
        // Runs at class load. A missing library throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native boolean isSignatureMatch();

    public native String getOvLanguageString();

    public native String getCLanguageString();
}
