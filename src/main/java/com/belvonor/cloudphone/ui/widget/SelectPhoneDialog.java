/*
 * A centered dialog, 80% of the display width, that lists phones by their vm_info text and lets
 * one row be checked at a time. checkPhone mirrors the adapter's selection. The determine button
 * passes it to the callback, and the close button dismisses the dialog.
 */
package com.belvonor.cloudphone.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.data.Phone;

import java.util.ArrayList;
import java.util.List;

public class SelectPhoneDialog extends Dialog {

    private final SelectPhoneAdapter selectPhoneAdapter;
    /**
     * Null while no row is checked.
     */
    private Phone checkPhone;
    private List<Phone> mPhoneList;

    private SelectPhoneCallback mCallback;

    public interface SelectPhoneCallback {
        void onSelectPhoneClick(Phone phone);
    }

    public SelectPhoneDialog(@NonNull Context context, WindowManager windowManager, List<Phone> dataList, SelectPhoneCallback callback) {
        super(context, R.style.MyCommonDialog);
        setContentView(R.layout.dialog_select_phone_layout);
        this.mCallback = callback;
        this.mPhoneList = dataList;
        MaxHeightRecyclerView phoneListRv = findViewById(R.id.phone_rv);
        View determineBt = findViewById(R.id.determine_bt);
        View closeIb = findViewById(R.id.close_ib);
        determineBt.setOnClickListener(v -> {
            // checkPhone can be null if nothing is checked, and this button does not dismiss the
            // dialog.
            mCallback.onSelectPhoneClick(checkPhone);
        });
        closeIb.setOnClickListener(v -> {
            dismiss();
        });
        // One row per phone, showing its name.
        List<String> names = new ArrayList<>();
        for (Phone phone : dataList) {
            names.add(phone.vm_info);
        }
        selectPhoneAdapter = new SelectPhoneAdapter(context, names);
        // Each tap goes through the adapter's single-choice toggle; checkPhone follows it (a tap on
        // the checked row unchecks it).
        selectPhoneAdapter.setOnItemClickListener(position -> {
            selectPhoneAdapter.notifyCheckStatus(position);
            // Compared by reference. For example, with phone A checked, tapping A gives null and
            // tapping B gives B, matching the adapter, which then checks only B.
            checkPhone = checkPhone == mPhoneList.get(position) ? null : mPhoneList.get(position);
        });
        // The list is a MaxHeightRecyclerView, so a long phone list scrolls within the height cap
        // when the layout sets maxHeight.
        phoneListRv.setLayoutManager(new LinearLayoutManager(context));
        phoneListRv.setAdapter(selectPhoneAdapter);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = windowManager.getDefaultDisplay();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // getWidth is in pixels; for example, a 1080px-wide display gives an 864px-wide dialog.
        layoutParams.width = (int) (display.getWidth() * 0.8);
        window.setAttributes(layoutParams);
    }
}
