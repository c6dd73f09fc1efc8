/*
 * Runs as a started Android service that talks to a temperature sensor over /dev/ttyS3 at 19200
 * baud. WriteThread sends a fixed 4-byte request every 500 ms while writeflag is true. ReadThread
 * reads each reply, turns valid 6-byte frames into a HuManInfo through getTemperature and getTemp,
 * and broadcasts the reading. The dialog field is shared state: the popup methods set it, their
 * buttons and timers clear it, and ReadThread sends its second, high-reading broadcast only while
 * it is null. onDestroy stops the writer, cancels tagged HTTP requests, interrupts the reader and
 * closes the port.
 */
package com.valvoto.temperature.services;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lzy.okgo.model.Response;
import com.valvoto.temp.baselib.CommonAppConfig;
import com.valvoto.temp.baselib.http.HttpCallback;
import com.valvoto.temp.baselib.http.HttpResult;
import com.valvoto.temperature.MainActivity;
import com.valvoto.temperature.R;
import com.valvoto.temperature.http.AppHttpConsts;
import com.valvoto.temperature.http.AppHttpUtil;
import com.valvoto.temperature.util.SPUtil;
import com.valvoto.temperature.util.ScreenUtils;
import com.valvoto.temperature.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class serial extends Service {

    public static final String TAG = "SerialService";
    /**
     * When true, ReadThread logs every read both as text and byte by byte in hex.
     */
    boolean DEBUG = true;
    /**
     * Set by initSerialPost; they stay null when the port fails to open, so writeUartData returns
     * 0 and ReadThread ends on its first pass.
     */
    FileInputStream mInputStream;
    FileOutputStream mOutputStream;
    SerialPort sp;

    ReadThread readThread;


    /**
     * Set by showDialog and showCustomDialog, cleared by their buttons and timers, and read by
     * ReadThread without locking; a non-null value suppresses ReadThread's high-reading broadcast.
     */
    AlertDialog dialog;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    WriteThread writeThread;
    /**
     * WriteThread loops while this is true; after onDestroy clears it, the loop can still finish
     * one sleep and one write.
     */
    boolean writeflag=true;
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // Opens the port at once on creation, without the key-code check in initKeyCode.
        initSerialPost();
    }

    Thread sampleThread ;
    /**
     * testThread's loop runs while sampleFlag stays true.
     */
    boolean sampleFlag=true;
    /**
     * Opens the port only when a non-blank key code is stored through SPUtil; otherwise it asks
     * for one, and alert_edit_dialog opens the port after saving it.
     */
    public void initKeyCode(){

        String i3d_key_code = SPUtil.get(getApplicationContext(), "i3d_key_code", "");
        if (i3d_key_code==null||"".equals(i3d_key_code.trim())){
            alert_edit_dialog();
        }else{
            initSerialPost();
        }
    }

    public void alert_edit_dialog(){
        final EditText et = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.tip_keycode))
                .setIcon(android.R.drawable.sym_def_app_icon)
                .setView(et)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .setNegativeButton(getString(R.string.Dialog_cancel),null);
       builder.setCancelable(true);
        AlertDialog dialog =builder.create();

        dialog.setCanceledOnTouchOutside(false);
        // TYPE_SYSTEM_ALERT lets a Service, which has no activity window, show this dialog over
        // other apps.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        // The listener is replaced after show() because a listener set on the builder (null here)
        // makes AlertDialog close on every click. This way a blank entry keeps the dialog open,
        // and only a saved key dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = et.getText().toString();
                if (input==null||"".equals(input.trim())){
                    Toast.makeText(getApplicationContext(), getString(R.string.tip_keycode), Toast.LENGTH_LONG).show();
                }else{
                    // Stored as typed, surrounding spaces included; only the emptiness check
                    // trims.
                    SPUtil.put(getApplicationContext(),"i3d_key_code",input);
                    initSerialPost();
                    dialog.dismiss();

                }
                // Runs on every click, saved or not, echoing the raw text.
                Toast.makeText(getApplicationContext(),et.getText().toString(), Toast.LENGTH_LONG).show();
            }
        });

    }
    /**
     * Any exception while opening is shown as a toast and logged, and the streams and writer may
     * then be missing. ReadThread is started after the try in every case; with no input stream it
     * returns at once.
     */
    private void initSerialPost() {
        try {

            sp = new SerialPort(new File("/dev/ttyS3"), 19200, 0);
            mInputStream = (FileInputStream) sp.getInputStream();
            mOutputStream = (FileOutputStream) sp.getOutputStream();
            writeThread = new WriteThread();
            writeThread.start();
        } catch (SecurityException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        readThread = new ReadThread();
        readThread.start();

    }

    /**
     * Returns the number of bytes handed to the stream, or 0 when the port is not open or the
     * write fails. Errors are logged, not thrown, so WriteThread keeps looping.
     */
    private int writeUartData(byte[] buffer) {
       try {
            if (null == mOutputStream)
                return 0;
            mOutputStream.write(buffer);
            return buffer.length;
        } catch (IOException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
           e.printStackTrace();
       }
        return 0;
    }

    /**
     * Returns null for empty content, a negative width or height, or a WriterException. Each hint
     * is added only when its string is non-empty, so ZXing uses its own default for the rest.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correction_level,
                                            String margin, int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }

        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();

            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hst.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction_level)) {
                hst.put(EncodeHintType.ERROR_CORRECTION, error_correction_level);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width,
                    height, hst);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Pixels are stored row by row at y * width + x; for width 800, the module at x = 5, y
            // = 2 goes to index 1605.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = color_black;//黑色色块像素设置
                    } else {
                        pixels[y * width + x] = color_white;// 白色色块像素设置
                    }
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值之后返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the array holds exactly width pixels per row.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs the first size bytes in hex, so size must not exceed buffer.length. The 0xFF mask
     * prints a negative byte as fb rather than fffffffb.
     */
    public void logBytes(byte[] buffer, int size) {
        for(int i=0;i<size;i++) {
            Log.d(TAG, "buffer[" + i + "]: 0x" + Integer.toHexString(buffer[i]&0xFF));
        }
    }

    /**
     * Fills fields only when one read returns exactly 6 bytes that start with 0x5a and end with
     * 0xa5. Byte 2 becomes ambientTemp around 25, byte 3 becomes temp around 36, and bytes 1 and 4
     * are ignored. Any other read, including a frame split across two reads, returns an object
     * with all fields 0, which ReadThread still broadcasts.
     */
    private HuManInfo getTemperature(byte[] buffer, int size) {
        HuManInfo h = new HuManInfo();
        if (size == 6) {
            //有效模式
            if (buffer[0] == 0x5a && buffer[size-1] == (byte)0xa5) {
                // With byte 2 = 0xfe and byte 3 = 0x05, ambientTemp is 25 - 0.2 = 24.8 and temp is
                // 36 + 0.5 = 36.5; dist is never set.
                h.ambientTemp=getTemp(buffer[2],25);
                h.temp=getTemp(buffer[3],36);
                return h;
            }
        }
        return h;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "Serial onDestroy!!!!!!");
        // Lets WriteThread leave its loop after its current sleep and write.
        writeflag =false;
        // Cancels only requests made through HttpClient with this tag, as updateTemp does;
        // updateTemp2 uses its own OkHttpClient and is not reached.
        AppHttpUtil.cancel(AppHttpConsts.TAG_UPDATE_TEMP);
        try {
            // The read loop only sees the interrupt between reads or during its sleep. Closing the
            // port releases it; a read in progress still waits for its next bytes.
            if (readThread != null)
                readThread.interrupt();
            if (sp != null)
                sp.close();
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    //串口读取线程，解析温度数据并广播
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Each pass does one blocking read. An IOException breaks the loop, and any other
            // exception, including an InterruptedException from sleep, returns. Either way the
            // thread ends and is not restarted.
            while (!isInterrupted()) {
                Log.d(TAG, "serial run:thread");
                try {
                    // A new 64-byte buffer is used on each pass, so one read yields at most 64
                    // bytes.
                    byte[] buffer = new byte[64];
                    int size;
                    if (mInputStream==null){
                        Log.d(TAG, "serial run:mInputStream=null");

                        return;}

                    // Blocks until data arrives; a result of -1 at end of stream or 0 fails the
                    // size > 0 check, and the loop reads again.
                    size = mInputStream.read(buffer);

                    if (size > 0) {
                        if (DEBUG) {
                            // Decodes the raw bytes with the platform charset, only for the log.
                            Log.d(TAG, "run:readsize=" + size + " buffer=" + new String(buffer, 0, size));
                            logBytes(buffer, size);

                        }
                        HuManInfo huManPeople = getTemperature(buffer, size);
                        Log.d(TAG, "serivalssd temp:" + huManPeople.temp+"   avaddf:"+huManPeople.ambientTemp);
                        String broadcast =   MainActivity.BROADCAST_ACTION;
                        // Sent for every non-empty read, so invalid frames go out as 0.0.
                        Intent intent = new Intent(broadcast);
                        intent.setAction(broadcast);
                        intent.putExtra("TEMP",String.valueOf(huManPeople.temp));
                             getApplicationContext().sendBroadcast(intent);

                        // From 35.0 upward, the second broadcast is sent only while no popup is
                        // tracked. The 500 ms sleep runs for every such reading, which spaces out
                        // high readings.
                        if (huManPeople != null && huManPeople.temp >= 35.0f) {
                            if (dialog == null) {
                                broadcast(huManPeople.temp);
                            }

                            sleep(500);
                        }


                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        private void broadcast(float temp) {

            String broadcast = "com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData";
            Intent intent = new Intent(broadcast);
            intent.setAction(broadcast);

            intent.putExtra("ACTION", "COMMAND");
            intent.putExtra("DATA", "TEMP_SENSOR");
            // ENTITY carries a JSON-style string built by concatenation; 36.5f gives {"TEMP":
            // "36.5"}.
            intent.putExtra("ENTITY",  "{\"TEMP\": \""+temp+"\"}");

            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Sleeps before each write, so the first request goes out 500 ms after start. An interrupt
     * only logs and the loop goes on, so writeflag is the only way to stop it.
     */
    private class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
           while(writeflag){
               byte[] buffer = {(byte)0xA5,0x55,(byte)0x01,(byte)0xfb};

               try {
                   Thread.sleep(500);
               } catch (Exception e) {
                   e.printStackTrace();
               }
               writeUartData(buffer);
               Log.d(TAG, "run: write temprature!!!");
           }

        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps Service's default return value and does nothing with the start intent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Posts a sample popup to the main thread every 100 s while sampleFlag is true. An interrupt
     * is logged and the loop keeps going.
     */
    public void testThread() {

        sampleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (sampleFlag) {
                    try {
                        Log.i(TAG, "main Thread........");
                      // Posted to mainHandler because the dialog's views must be built on the main
                      // thread, not on this worker.
                      mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 10.0 is below 37.3, so the sample popup takes the bg_toast
                                // background.
                                showCustomDialog("40C",10.0f);
                            }
                        });
                        Thread.sleep(100000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }

            }
        });
        sampleThread.start();
    }


    /**
     * Posts to the main looper so it can be called from background threads, such as the OkHttp
     * callback on showCustomDialog's save path.
     */
    public void showMessageToast(final String message, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showTextToast(getApplicationContext(), message, duration);
            }
        });
    }

    /**
     * Lets a non-main thread open showCustomDialog; id is shown as the message text.
     */
    public void showMessageDialog(String id, float temp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showCustomDialog(id, temp);
            }
        });
    }

    /**
     * While dialog is non-null, ReadThread skips its broadcast. The timer closes this warning after
     * 5 s and clears dialog unless a newer popup has taken it, so high readings are broadcast again.
     */
    public void showDialog(String temp) {
        dialog = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setIcon(R.drawable.warn)
                .setTitle(getString(R.string.temp_warn))
                .setMessage(Html.fromHtml("<font size=26 color=\"red\">" + temp + "</font>"))
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // As in alert_edit_dialog, a system-alert window is needed because this is a Service.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        final AlertDialog warning = dialog;

        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {

                warning.dismiss();
                if (dialog == warning) dialog = null;
                // Cancelling the Timer ends its thread; each call creates a new Timer.
                t.cancel();//TimerTask 也会停止

            }
        }, 5000);


    }

    /**
     * Shows a form popup for one reading, with a QR code of the survey URL and a save button that
     * sends the reading through updateTemp2; it replaces whatever dialog held.
     */
    public void showCustomDialog(String temp, final float t1) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.my_temp_dialog, null, false);
        dialog = new AlertDialog.Builder(getApplicationContext()).setView(inflate).create();
        final AlertDialog popup = dialog;
        LinearLayout temp_layout = inflate.findViewById(R.id.temp_layout);
        // Below 37.3 the bg_toast background is set; otherwise the layout's own background stays,
        // so 38.0 keeps it.
        if (t1 < 37.3f) {

            temp_layout.setBackgroundResource(R.drawable.bg_toast);
        }
        Button btn_save_pop = inflate.findViewById(R.id.btn_save_pop);
        Button btn_cancel_pop = inflate.findViewById(R.id.btn_cancel_pop);
        ImageView imageView = inflate.findViewById(R.id.img_qrcode);
        // The URL already has a query string, so the reading is joined with &; t1 = 36.5 appends
        // &a_33=36.5. The code is 800 by 800 pixels, with UTF-8, error level H and margin 1.
        Bitmap bitmap = createQRCodeBitmap(CommonAppConfig.HOST + AppHttpConsts.URL_UPDATE_TEMP + "&a_33=" + t1,  800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
        imageView.setImageBitmap(bitmap);

        final EditText edt_recordName = inflate.findViewById(R.id.recordName);
        final EditText edt_telephone = inflate.findViewById(R.id.telephone);
        EditText edt_ic = inflate.findViewById(R.id.edt_ic);
        TextView mMessage = inflate.findViewById(R.id.tv_message);
        mMessage.setText(temp);
        btn_save_pop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String recordName = edt_recordName.getText().toString();
                String telephone = edt_telephone.getText().toString();
                String ic = edt_ic.getText().toString();
                // Name and telephone must be non-blank; the IC field may be empty.
                if ("".equals(recordName.trim())||"".equals(telephone.trim())){
                    Toast.makeText(getApplicationContext(),getString(R.string.tip_input),Toast.LENGTH_LONG).show();
                }else{
                    // The result arrives on an OkHttp thread. On success only the code is read,
                    // and errors reach the user through showMessageToast.
                    AppHttpUtil.updateTemp2(t1,recordName,telephone,ic,new HttpCallback<HttpResult<Object>>() {
                        @Override
                        public void onSuccess( Response<HttpResult<Object>> response) {
                            int code = response.code();
                        }

                        @Override
                        public void onError(Throwable e) {
                            showMessageToast(e.getMessage(), Toast.LENGTH_LONG);
                        }

                    });
                    // The popup closes as soon as the request is queued, without waiting for its
                    // result.
                    popup.dismiss();
                    if (dialog == popup) dialog = null;

                }
            }
        });
        btn_cancel_pop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (dialog == popup) dialog = null;

            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        // Puts the cursor in the name field.
        edt_recordName.requestFocus();
        // 设置对话框显示矩形大小
        int width = ScreenUtils.getScreenWidth(this);
        // The integer division comes first: a 1080-pixel-wide screen gives 1080 / 4 * 3 = 810, and
        // 1081 gives the same.
        dialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                // Each popup's buttons and timer close that popup, and clear dialog only while it
                // still holds that popup, so a newer popup stays open.
                popup.dismiss();
                if (dialog == popup) dialog = null;
                t.cancel();//TimerTask 也会停止

            }
        }, 120000);

    }

    public float getTemp(byte b,float t){
        // The byte gives signed tenths around t. For example, 0x05 gives 36.5 for t = 36, while
        // 0xFB gives 251 - 256 = -5, so 36 - 0.5 = 35.5.
        int temp = b&0xFF;
        // Bytes 0x00 to 0x7F add 0 to 12.7, and 0x80 to 0xFF subtract 12.8 to 0.1, so the result
        // stays within t - 12.8 to t + 12.7. Because i is a float, i / 10 keeps the tenths.
        float i = temp>0x7F?(temp-256):temp;
        return t+i/10;
    }
}
