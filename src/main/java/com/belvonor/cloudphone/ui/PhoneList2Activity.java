/*
 * Lists the cloud phone entries stored in the app database and lets the user open, add or delete
 * them. Rows come from two LiveData sources in PhoneList2ViewModel. One is a list re-read on a
 * background thread on each resume and after an add; the other is the result of the DAO's
 * getAllLive. Both observers apply the same rules to the adapter and the empty view.
 * AddPhoneDialog builds a Phone from its fields and calls addPhone, a long press opens
 * ConfirmDialog, which calls removePhone, and opening a phone starts PhoneActivity with a
 * PhoneParams extra under "key_phone_params". Each insert, delete and getAll runs on its own new
 * thread.
 */
package com.belvonor.cloudphone.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.data.login.LoginRepository;
import com.belvonor.cloudphone.db.entity.Phone;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;

import java.util.LinkedList;
import java.util.List;

public class PhoneList2Activity extends AppCompatActivity {
    private static final String TAG = "PhoneList2Activity";

    private PhoneList2ViewModel phoneListViewModel2;
    private PhoneList2Adapter adapter;
    private View emptyView;
    /**
     * Gates the shortcut that opens PhoneActivity at once when exactly one phone is listed;
     * whichever observer takes the shortcut clears the flag, so the shortcut fires at most once.
     */
    private boolean isFirstRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //修改状态栏颜色
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Makes the status bar transparent with dark icons. Unlike BaseActivity.fullScreen, this
        // keeps the existing flags and only adds the light status bar flag.
        window.setStatusBarColor(Color.TRANSPARENT);
        int visibility = decorView.getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(visibility);

        setContentView(R.layout.activity_phone_list2);
        // AndroidViewModelFactory is needed because the view model's constructor takes the
        // Application; the provider returns the same instance across rotations.
        phoneListViewModel2 = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication())).get(PhoneList2ViewModel.class);
        RecyclerView recycleView = findViewById(R.id.recycler_view);
        recycleView.setHasFixedSize(true);
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PhoneList2Adapter(this);
        recycleView.setAdapter(adapter);
        recycleView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        recycleView.setItemAnimator(new DefaultItemAnimator());

        emptyView = findViewById(R.id.empty_view);
        ImageButton addPhoneBtn = findViewById(R.id.add_phone_btn);
        addPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing this activity lets the dialog call addPhone when its button is pressed.
                new AddPhoneDialog(PhoneList2Activity.this).show(getSupportFragmentManager(), "add_phone_dialog");
            }
        });

        phoneListViewModel2.getPhoneList().observe(this, phones -> {
            // There are three cases. Exactly one phone while isFirstRun is set opens that phone at
            // once and leaves the adapter untouched. Any other non-empty list hides the empty view
            // and replaces the rows, so three phones give three rows. An empty list clears the
            // rows and shows the empty view.
            int size = phones.size();
            if (size == 1 && isFirstRun) {
                isFirstRun = false;
                //只有一个手机直接进入
                Intent intent = new Intent(getApplicationContext(), PhoneActivity.class);
                PhoneParams phoneParams = new PhoneParams(phones.get(0));
                intent.putExtra("key_phone_params", phoneParams);
                startActivity(intent);
            } else if (size > 0) {
                emptyView.setVisibility(View.GONE);

                adapter.setPhones(phones);
                adapter.notifyDataSetChanged();


            } else {
                adapter.setPhones(phones);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
        });

        // Same rules as the observer above, fed by the DAO's live list; whichever source delivers
        // last decides what the adapter shows.
        phoneListViewModel2.getPhoneList2().observe(this, phones -> {
            int size = phones.size();
            if (size == 1 && isFirstRun) {
                isFirstRun = false;
                //只有一个手机直接进入
                Intent intent = new Intent(getApplicationContext(), PhoneActivity.class);
                PhoneParams phoneParams = new PhoneParams(phones.get(0));
                intent.putExtra("key_phone_params", phoneParams);
                startActivity(intent);
            } else if (size > 0) {
                emptyView.setVisibility(View.GONE);

                adapter.setPhones(phones);
                adapter.notifyDataSetChanged();


            } else {
                adapter.setPhones(phones);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the table on every resume, including each return from PhoneActivity.
        phoneListViewModel2.refreshPhoneList();
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Same two-press rule as BaseActivity.backClick: the activity exits only if this press
        // comes at most 2000 ms after the press that showed the toast.
        if (lastBackPressTime == -1 || (currentTime - lastBackPressTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * -1 means no press yet, so the first back press always shows the toast.
     */
    private long lastBackPressTime = -1;

    public void addPhone(Phone phone) {
        // Starts the insert and then a refresh, each on its own thread.
        phoneListViewModel2.addNewPhone(phone);
        phoneListViewModel2.refreshPhoneList();
    }

    public void removePhone(Phone phone) {
        // Only starts the delete; the rows change the next time one of the two list sources
        // delivers, such as the refresh on the next resume.
        phoneListViewModel2.removePhone(phone);
    }


    public static class AddPhoneDialog extends DialogFragment {
        private EditText vmIP;
        private EditText vmPort;
        private EditText vmDPort;
        private EditText vmID;
        private EditText vmInfo;
        private Button addPhoneBtn;

        private PhoneList2Activity parentActivity;

        /**
         * The fragment manager uses this no-argument constructor to recreate the dialog, which
         * leaves parentActivity unset until onCreateView.
         */
        public AddPhoneDialog() {
        }

        public AddPhoneDialog(PhoneList2Activity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            // A dialog restored after a rotation belongs to the new activity.
            parentActivity = (PhoneList2Activity) requireActivity();
            View layout = inflater.inflate(R.layout.dialog_add_phone, container, false);
            vmIP = layout.findViewById(R.id.vm_ip);
            vmPort = layout.findViewById(R.id.vm_port);
            vmDPort = layout.findViewById(R.id.vm_dport);
            vmID = layout.findViewById(R.id.vm_id);
            vmInfo = layout.findViewById(R.id.vm_info);
            addPhoneBtn = layout.findViewById(R.id.add_btn);

            // Only the three required fields are watched; ID and info may stay empty.
            vmIP.addTextChangedListener(afterTextChangedListener);
            vmPort.addTextChangedListener(afterTextChangedListener);
            vmDPort.addTextChangedListener(afterTextChangedListener);

            addPhoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every field is trimmed, so " 5555 " becomes "5555" before Integer.valueOf
                    // turns it into 5555. Port and display port must be decimal integers.
                    String ip = vmIP.getText().toString().trim();
                    String port = vmPort.getText().toString().trim();
                    String dport = vmDPort.getText().toString().trim();
                    String id = vmID.getText().toString().trim();
                    String info = vmInfo.getText().toString().trim();

                    Phone phone = new Phone();
                    phone.id = id;
                    phone.ip = ip;
                    phone.port = Integer.valueOf(port);
                    phone.dport = Integer.valueOf(dport);
                    phone.info = info;

                    // addPhone starts the insert and a refresh, and the dialog closes without
                    // waiting for either.
                    parentActivity.addPhone(phone);
                    dismiss();
                }
            });
            return layout;
        }

        /**
         * Created along with the fragment, but it reads the EditText fields only when text
         * changes, and by then onCreateView has set them.
         */
        private TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                String ip = vmIP.getText().toString().trim();
                String port = vmPort.getText().toString().trim();
                String dport = vmDPort.getText().toString().trim();

                // Text made only of spaces counts as empty after trim, so the button stays
                // disabled until all three fields hold visible characters.
                if (ip.isEmpty() || port.isEmpty() || dport.isEmpty()) {
                    addPhoneBtn.setEnabled(false);
                } else {
                    addPhoneBtn.setEnabled(true);
                }
            }
        };
    }

    public static class ConfirmDialog extends DialogFragment {
        private PhoneList2Activity activity;
        private Phone phone;

        /**
         * The fragment manager uses this on recreation; phone is then null and is rebuilt in
         * onCreateDialog.
         */
        public ConfirmDialog() {
        }

        public ConfirmDialog(PhoneList2Activity activity, Phone phone) {
            this.activity = activity;
            this.phone = phone;
        }

        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Restored after a rotation: the new activity, and the phone by its key, all a delete needs.
            activity = (PhoneList2Activity) requireActivity();
            // phone is null only when the dialog came back through the no-argument constructor,
            // and the rebuilt Phone keeps default values in every field except _id.
            if (phone == null) {
                phone = new Phone();
                phone._id = savedInstanceState.getInt("_id");
            }
            // Confirming starts the delete through the activity and then closes; cancelling only
            // closes.
            return new AlertDialog.Builder(this.activity)
                    .setMessage("确认删除该云手机？")
                    .setPositiveButton("确定", (dialogInterface, i) -> {
                        activity.removePhone(phone);
                        dismiss();
                    })
                    .setNegativeButton("取消", (dialogInterface, i) -> {
                        dismiss();
                    })
                    .create();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores only the primary key, which onCreateDialog reads back under the same "_id"
            // key.
            outState.putInt("_id", phone._id);
        }
    }

    public static class PhoneList2Adapter extends RecyclerView.Adapter<PhoneList2Adapter.MyViewHolder> {
        public static class MyViewHolder extends RecyclerView.ViewHolder {
            public View view;

            public MyViewHolder(View v) {
                super(v);
                view = v;
            }
        }

        /**
         * Host activity, used to start PhoneActivity and to show ConfirmDialog.
         */
        private final PhoneList2Activity activity;
        private List<Phone> phones;

        public PhoneList2Adapter(PhoneList2Activity activity) {
            this.activity = activity;
            phones = new LinkedList<>();
        }

        /**
         * Copies the items into the adapter's own list, so later changes to the passed list do not
         * reach the rows. Callers must notify the adapter afterwards, as both observers do.
         */
        public void setPhones(List<Phone> items) {
            this.phones.clear();
            this.phones.addAll(items);
        }

        @Override
        public PhoneList2Adapter.MyViewHolder onCreateViewHolder(ViewGroup
                                                                          parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.phone_list_recycle_view_item, parent, false);

            return new PhoneList2Adapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Phone phone = phones.get(position);
            // The listeners are set again on every bind, so a recycled holder acts on the phone
            // now at its position, not the one it showed before.
            holder.itemView.setOnClickListener(view -> {
                Intent intent = new Intent(activity, PhoneActivity.class);
                PhoneParams phoneParams = new PhoneParams(phone);
                intent.putExtra("key_phone_params", phoneParams);
                activity.startActivity(intent);
            });
            holder.itemView.setOnLongClickListener(view -> {
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                new ConfirmDialog(activity, phone).show(activity.getSupportFragmentManager(), "remove_phone_dlg");
                return true;
            });
            TextView vmId = holder.view.findViewById(R.id.phone_vm_id);
            vmId.setText(phone.id);

            TextView vmIP = holder.view.findViewById(R.id.phone_vm_ip);
            vmIP.setText(phone.ip);

            TextView vmPort = holder.view.findViewById(R.id.phone_vm_port);
            // Passing the number straight to setText would select the resource-id overload, so it
            // is turned into a String first.
            vmPort.setText(String.valueOf(phone.port));

            TextView vmDPort = holder.view.findViewById(R.id.phone_vm_display_port);
            vmDPort.setText(String.valueOf(phone.dport));

            TextView vmInfo = holder.view.findViewById(R.id.phone_vm_info);
            vmInfo.setText(phone.info);
        }

        @Override
        public int getItemCount() {
            return phones.size();
        }
    }


    public static class PhoneList2ViewModel extends AndroidViewModel {
        private LoginRepository loginRepository;
        /**
         * Only refreshPhoneList fills this, through postValue, which works from a worker thread
         * and delivers on the main thread.
         */
        private final MutableLiveData<List<Phone>> phoneList = new MutableLiveData<>();

        public PhoneList2ViewModel(Application application) {
            super(application);
        }

        public LiveData<List<Phone>> getPhoneList() {
            return phoneList;
        }

        public LiveData<List<Phone>> getPhoneList2() {
            // Asks the DAO on each call; the activity calls this once, in onCreate, and observes
            // the result.
            return (((PhoneApp) getApplication()).db().phoneDao().getAllLive());
        }

        public void refreshPhoneList() {
            PhoneApp phoneApp = (PhoneApp) getApplication();

            // The read runs off the main thread. If several posts land before the main thread
            // handles them, observers receive only the last list.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Phone> items = phoneApp.db().phoneDao().getAll();
                    phoneList.postValue(items);
                }
            }).start();
        }

        public void addNewPhone(Phone phone) {
            PhoneApp phoneApp = (PhoneApp) getApplication();
            // Each write starts its own thread, so separate inserts and deletes have no guaranteed
            // order among themselves.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    phoneApp.db().phoneDao().insert(phone);
                }
            }).start();
        }

        public void removePhone(Phone phone) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((PhoneApp) getApplication()).db().phoneDao().delete(phone);
                }
            }).start();
        }
    }
}
