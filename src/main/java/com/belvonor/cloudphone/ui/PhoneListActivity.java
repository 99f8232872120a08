/*
 * Shows the signed-in user's cloud phones in a list and opens a chosen one in PhoneActivity. Each
 * time the activity resumes it asks PhoneListViewModel to refresh. The view model reads the stored
 * token, fetches the list asynchronously through Retrofit and publishes either the result or an
 * empty list to LiveData. The activity observes that LiveData and either launches a lone phone
 * directly on first load or hands the list to PhoneListAdapter. Both launch paths pack the same
 * seven Phone fields into a PhoneParams extra under "key_phone_params".
 */
package com.belvonor.cloudphone.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.Phone;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.login.LoginRepository;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneListActivity extends AppCompatActivity {
    /**
     * Also used by the nested view model's logging, since static nested classes can read this
     * private constant.
     */
    private static final String TAG = "PhoneListActivity";

    private PhoneListViewModel phoneListViewModel;
    private PhoneListAdapter adapter;
    private View emptyView;

    /**
     * Cleared only when a one-phone list triggers the automatic launch. A first load of two or
     * more phones leaves it set, so a later one-phone result would still auto-open.
     */
    private boolean isFirstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_list);

        // The factory is required because PhoneListViewModel takes an Application constructor
        // argument. ViewModelProvider returns the same instance across configuration changes, so
        // the last list survives rotation.
        phoneListViewModel = new ViewModelProvider(
                this, new PhoneListViewModelFactory(getApplication())).get(PhoneListViewModel.class);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Gets the activity as context so its row click listeners can start PhoneActivity.
        adapter = new PhoneListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        emptyView = findViewById(R.id.empty_view);

        // An empty list shows the empty view but leaves the adapter's rows as they were. A
        // non-empty list replaces all rows, except a first load of one phone, which opens it.
        phoneListViewModel.getPhoneList().observe(this, phoneList -> {
            Log.d(TAG, "phone list changed: " + phoneList.size());
            int count = phoneList.size();
            // When the lone phone is auto-opened the adapter is not filled. On return, onResume
            // refreshes, and because the flag is now false the single phone is shown as a row.
            if (count == 1 && isFirstRun) {
                isFirstRun = false;
                Intent intent = new Intent(getApplicationContext(), PhoneActivity.class);
                Phone phone = phoneList.get(0);
                intent.putExtra("key_phone_params",
                        new PhoneParams(phone.vm_id, phone.vm_ip, phone.vm_port, phone.vm_display_port, phone.vm_info,
                                phone.gatewayAddress, phone.gatewayPort));
                startActivity(intent);
            } else if (count > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.setPhones(phoneList);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the list is fetched at
        // start and again whenever the user comes back from PhoneActivity.
        phoneListViewModel.refreshPhoneList();
    }

    /**
     * -1 means no earlier press has been recorded.
     */
    private long lastBackPressTime = -1;
    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Presses at 10,000 and 11,500 ms give 1,500 ≤ 2000, so the activity exits. A press 2,500
        // ms after the last one shows the toast again and restarts the window.
        if (lastBackPressTime != -1 && now - lastBackPressTime <= 2000) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        }
    }

    public static class PhoneListViewModel extends AndroidViewModel {
        private LoginRepository loginRepository;
        private final MutableLiveData<List<Phone>> phoneList = new MutableLiveData<>();

        public PhoneListViewModel(@NonNull Application application) {
            super(application);
        }

        public LiveData<List<Phone>> getPhoneList() {
            return phoneList;
        }

        /**
         * With a missing or invalid token only a toast appears and the LiveData is not touched, so
         * the observer does not fire. Retrofit on Android runs enqueue callbacks on the main
         * thread, which lets them call setValue.
         */
        public void refreshPhoneList() {
            Token token = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
            if (token != null && token.isValid()) {
                PhoneService service = ApiClient.getClient().create(PhoneService.class);
                Call<List<Phone>> call = service.getPhoneList(token.getJWT());
                // 异步 API 请求
                call.enqueue(new Callback<List<Phone>>() {
                    @Override
                    public void onResponse(Call<List<Phone>> call, Response<List<Phone>> response) {
                        // Every outcome other than a non-empty 200 posts an empty list, which the
                        // activity turns into the empty view.
                        int code = response.code();
                        Log.d(TAG, "onResponse: " + code);
                        if (code == HttpURLConnection.HTTP_OK) {
                            List<Phone> result = response.body();
                            if (result != null && result.size() > 0) {
                                phoneList.setValue(result);
                            } else {
                                phoneList.setValue(Collections.emptyList());
                                Toast.makeText(getApplication(), "API返回值异常", Toast.LENGTH_LONG).show();
                            }
                        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                                code == HttpURLConnection.HTTP_BAD_REQUEST) {
                            phoneList.setValue(Collections.emptyList());
                            Toast.makeText(getApplication(), "请重新登录", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            phoneList.setValue(Collections.emptyList());
                            Toast.makeText(getApplication(), "未知错误", Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<List<Phone>> call, Throwable t) {
                        Log.d(TAG, "onFailure");
                        phoneList.setValue(Collections.emptyList());
                        Toast.makeText(getApplication(), R.string.forget_password_text,
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                Toast.makeText(getApplication(), R.string.invalid_password, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    public static class PhoneListViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;

        public PhoneListViewModelFactory(Application application) {
            this.application = application;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Any other class throws, so this factory serves only PhoneListViewModel.
            if (modelClass.isAssignableFrom(PhoneListViewModel.class)) {
                return (T) (new PhoneListViewModel(application));
            } else {
                throw new IllegalArgumentException("Unknown ViewModel class");
            }
        }
    }

    public static class PhoneListAdapter
            extends RecyclerView.Adapter<PhoneListAdapter.MyViewHolder> {
        /**
         * setPhones copies the elements into this list, so the adapter does not share the list
         * held by the LiveData.
         */
        private List<Phone> phones = new LinkedList<>();
        private final Context context;

        public PhoneListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Does not notify observers; callers must call notifyDataSetChanged afterwards, as
         * onCreate does.
         */
        public void setPhones(List<Phone> list) {
            phones.clear();
            phones.addAll(list);
        }

        public static class MyViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public MyViewHolder(View view) {
                super(view);
                this.view = view;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.phone_list_recycle_view_item, parent, false);
            return new MyViewHolder(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final Phone phone = phones.get(position);
            // Set again on every bind because holders are recycled, so the listener always
            // captures the phone now bound to this row.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, PhoneActivity.class);
                intent.putExtra("key_phone_params",
                        new PhoneParams(phone.vm_id, phone.vm_ip, phone.vm_port, phone.vm_display_port, phone.vm_info,
                                phone.gatewayAddress, phone.gatewayPort));
                context.startActivity(intent);
            });

            TextView phoneVmId = holder.view.findViewById(R.id.phone_vm_id);
            phoneVmId.setText(phone.vm_id);
            TextView phoneVmIp = holder.view.findViewById(R.id.phone_vm_ip);
            phoneVmIp.setText(phone.vm_ip);
            TextView phoneVmPort = holder.view.findViewById(R.id.phone_vm_port);
            // Port values are turned into text with String.valueOf before display.
            phoneVmPort.setText(String.valueOf(phone.vm_port));
            TextView phoneVmDisplayPort = holder.view.findViewById(R.id.phone_vm_display_port);
            phoneVmDisplayPort.setText(String.valueOf(phone.vm_display_port));
            TextView phoneVmInfo = holder.view.findViewById(R.id.phone_vm_info);
            phoneVmInfo.setText(phone.vm_info);
        }

        @Override
        public int getItemCount() {
            return phones.size();
        }
    }
}
