/*
 * Test screen that inflates activity_main, creates a MultiSoftScannerClass bound to this activity,
 * and attaches click handlers to the layout's buttons. Most handlers only write a tag line to the
 * log. The Base64 button runs a local sequence: it encodes a fixed digit string, logs powers of
 * two in hex, and checks a sample value against bit masks through checkByteMask.
 */
package com.e1c.multisoftscanner;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

public class MainActivity extends AppCompatActivity {

    private final static String PARAM_IN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<InputParameters>" +
            "<Parameters CashierName=\"Тестовый Кассир\" CashierINN=\"0123456788\"/>" +
            "</InputParameters>";

    private final static String TAG = "MYTAG_JAVA";
    private final static String ONE = "1";

    MultiSoftScannerClass m_multiSoftScannerClass;

    /**
     * Both arguments are cut to their low 8 bits, and the result is true only when every bit of
     * the mask is also set in the value; for example, 7 & 4 = 4 gives true, 7 & 8 = 0 gives false,
     * and a mask of 0 always gives true.
     */
    boolean checkByteMask(int in_byte, int in_mask) {
        byte one_mask = (byte)in_mask;
        return (((byte)in_byte & one_mask)==one_mask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_multiSoftScannerClass = new MultiSoftScannerClass(this, 15L);

        // Each id must exist in activity_main, otherwise findViewById returns null and the
        // setOnClickListener call on that button throws a NullPointerException.
        Button button_open_shift = findViewById(R.id.button_open_shift);
        Button button_close_shift = findViewById(R.id.button_close_shift);
        Button button_income = findViewById(R.id.button_income);
        Button button_outcome = findViewById(R.id.button_outcome);
        Button button_print_x_report = findViewById(R.id.button_print_x_report);
        Button button_print_text = findViewById(R.id.button_print_text);
        Button button_get_current_status = findViewById(R.id.button_get_current_status);
        Button button_print_labels = findViewById(R.id.button_print_labels);
        Button button_get_data_kkt = findViewById(R.id.button_get_data_kkt);
        Button button_check_fiscalization = findViewById(R.id.button_check_fiscalization);
        Button button_base_64 = findViewById(R.id.button_base_64);
        Button button_correct_check = findViewById(R.id.button_correct_check);
        Button button_display_show = findViewById(R.id.button_display_show);

        button_close_shift.setOnClickListener(view ->{
            Log.d(TAG, "button_close_shift_onClick");
                });
        button_income.setOnClickListener(view ->{
            Log.d(TAG, "button_income_onClick");
        });
        button_outcome.setOnClickListener(view ->{
            Log.d(TAG, "button_outcome_onClick");
        });
        button_print_x_report.setOnClickListener(view ->{
            Log.d(TAG, "button_outcome_onClick");
        });
        button_get_data_kkt.setOnClickListener(view ->{
            Log.d(TAG, "button_get_data_kkt");
        });
        button_check_fiscalization.setOnClickListener(view ->{
            Log.d(TAG, "button_check_fiscalization");
        });
        button_print_text.setOnClickListener(view ->{
            Log.d(TAG, "button_outcome_onClick");
        });
        button_get_current_status.setOnClickListener(view ->{
            Log.d(TAG, "button_get_current_status_onClick");
        });
        button_print_labels.setOnClickListener(view ->{
            Log.d(TAG, "button_get_current_status_onClick");
        });

        button_base_64.setOnClickListener(view ->{
            // Starts as an empty array so that data is still assigned if getBytes throws; in that
            // case an empty array is encoded.
            byte[] data = new byte[0];
            try {
                data = "2000021262157".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // With Base64.DEFAULT the encoded text ends with a line break, which then shows up in
            // the logged line.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            Log.d(TAG, "base64= " + base64);
            // The "0x0" prefix pads values with a single hex digit to two digits, e.g. 8 logs
            // "0x08 = 8", while 16 and 32 already have two ("10", "20") and use a plain "0x".
            int a = 1; Log.d(TAG, "0x0" + Integer.toHexString(a) + " = " + a);
            a = 2; Log.d(TAG, "0x0" + Integer.toHexString(a) + " = " + a);
            a = 4; Log.d(TAG, "0x0" + Integer.toHexString(a) + " = " + a);
            a = 8; Log.d(TAG, "0x0" + Integer.toHexString(a)+ " = " + a);
            a = 16; Log.d(TAG, "0x" + Integer.toHexString(a)+ " = " + a);
            a = 32; Log.d(TAG, "0x" + Integer.toHexString(a)+ " = " + a);

            // 7 is binary 111, so only the checks for masks 1, 2 and 4 log a line; the checks for
            // 8, 16 and 32 stay silent.
            int test_line = 7;
            if (checkByteMask(test_line, 1))Log.d(TAG, "mask_1 in use");
            if (checkByteMask(test_line, 2))Log.d(TAG, "mask_2 in use");
            if (checkByteMask(test_line, 4))Log.d(TAG, "mask_4 in use");
            if (checkByteMask(test_line, 8))Log.d(TAG, "mask_8 in use");
            if (checkByteMask(test_line, 16))Log.d(TAG, "mask_16 in use");
            if (checkByteMask(test_line, 32))Log.d(TAG, "mask_32 in use");
        });

        button_correct_check.setOnClickListener(view ->{
        });

    }
}
