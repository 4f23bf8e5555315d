package tw.com.evvelio.ikvm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

public class VMProcess {
    private static final boolean DEBUG_VM = true;

    private VMConfig mConfig = null;
    private VMOnStateChangeListener mListener = null;
    private Process mProcess = null;

    private Socket mVS = null;
    private InputStream mInput = null;
    private OutputStream mOutput = null;

    public static final byte VM_PLUG_IN = -2;
    public static final byte VM_PLUG_OUT = -3;
    public static final byte VM_TERMINATE = -4;

    private CountDownLatch mLatch = new CountDownLatch(1);

    public VMProcess(int vmType, VMConfig config, VMOnStateChangeListener listener) {
        super();

        mConfig = config;
        mListener = listener;
    }

    public void connect(Socket socket) {
        mVS = socket;

        try {
            mInput = mVS.getInputStream();
            mOutput = mVS.getOutputStream();
        } catch(IOException e) {
            mInput = null;
            mOutput = null;
        }

        Thread handler = new Thread() {
            @Override 
            public void run() {
                if (mInput != null) { // Handle state codes sent by the VM
                    int state;

                    try {
                        while ((state = mInput.read()) != -1) {
                            if (state == 1) {
                                VMLogger.print(mConfig.getIndex(), "Image [" + mConfig.getFilePath() + "] is plugged in");
                            } else if (state == 2) {
                                VMLogger.print(mConfig.getIndex(), "No image is plugged in");
                            } else if (state == 3) {
                                VMLogger.print(mConfig.getIndex(), "Fail to connect to BMC");
                            } else if (state == 4) {
                                VMLogger.print(mConfig.getIndex(), "No empty device for plugging in the image");
                            }

                            mListener.onStateChange(mConfig.getIndex(), state);
                        }
                    } catch (IOException e) {}
                }
            }
        };
        handler.setDaemon(true);
        handler.start();

        mLatch.countDown(); // Wake up the latch
    }

    public void plugIn() {
        VMLogger.print(mConfig.getIndex(), "Plug in virtual media");

        try {
            mOutput.write(VM_PLUG_IN);
            mOutput.flush();
        } catch (Exception e) {
            VMLogger.print(mConfig.getIndex(), "Fail to plug in virtual media", e);
        }
    }

    public void plugOut() {
        VMLogger.print(mConfig.getIndex(), "Plug out virtual media");

        try {
            mOutput.write(VM_PLUG_OUT);
            mOutput.flush();
        } catch (IOException e) {
            VMLogger.print(mConfig.getIndex(), "Fail to plug out virtual media", e);
        }
    }

    public void terminate() {
        try {
            mLatch.await();
        } catch (InterruptedException e) {}

        try {
            if (mOutput != null) {
                mOutput.write(VM_TERMINATE); // Send instructions to VM
                mOutput.flush();
            }
        } catch (Exception e) {
        }
        mOutput = null;

        try {
            if (mVS != null) {
                mVS.close();
                mVS = null;
            }
        } catch (Exception e) {
        }

        try {
            if (mProcess != null) {
                mProcess.waitFor();
                mProcess = null;

                VMLogger.print(mConfig.getIndex(), "Virtual media process is terminated");
            }
        } catch (Exception e) {
        }
    }

    private void dumpVMProcess(final Process process) {
        Thread stdoutThread = new Thread() {
            @Override
            public void run() {
                BufferedReader br = null;
                InputStream is = null;

                try {
                    is = process.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = br.readLine()) != null) {
                        VMLogger.print(mConfig.getIndex(), line);
                    }
                } catch (IOException e) {
                    VMLogger.print(mConfig.getIndex(), "Fail to read VM stdout", e);
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        stdoutThread.setDaemon(true);
        stdoutThread.start();

        Thread stderrThread = new Thread() {
            @Override
            public void run() {
                BufferedReader br = null;
                InputStream is = process.getErrorStream();

                try {
                    if (is != null) {
                        br = new BufferedReader(new InputStreamReader(is));
                    }

                    String line = null;

                    if (br != null) {
                        line = br.readLine();
                    }

                    while (line != null) {
                        VMLogger.print(mConfig.getIndex(), line);
                        line = br.readLine();
                    }
                } catch (IOException e) {
                    VMLogger.print(mConfig.getIndex(), "Fail to read VM stderr", e);
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        stderrThread.setDaemon(true);
        stderrThread.start();
    }
}
