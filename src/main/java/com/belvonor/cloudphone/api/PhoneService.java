/*
 * Declares the HTTP endpoints that Retrofit turns into calls against the service host. Each path
 * starts with a slash, so Retrofit resolves it against the host root and drops any path in the
 * base URL. Bodies are serialized as JSON by the Gson converter set in ApiClient. All but four
 * methods take the Authorization value as an explicit header argument, which CheckTokenInterceptor
 * replaces when it retries after a 401.
 */
package com.belvonor.cloudphone.api;

import com.belvonor.cloudphone.data.Action;
import com.belvonor.cloudphone.data.CloudPhone;
import com.belvonor.cloudphone.data.ContactInformation;
import com.belvonor.cloudphone.data.FeedBackContent;
import com.belvonor.cloudphone.data.LoginInfo;
import com.belvonor.cloudphone.data.MachineInfo;
import com.belvonor.cloudphone.data.Phone;
import com.belvonor.cloudphone.data.ReportScreenShotReq;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.UpdatePassword;
import com.belvonor.cloudphone.data.User;
import com.belvonor.cloudphone.data.VersionUpdateReq;
import com.belvonor.cloudphone.data.VersionUpdateRes;
import com.belvonor.cloudphone.data.phone.UserPermission;
import com.belvonor.cloudphone.data.upload.UploadFile;
import com.belvonor.cloudphone.data.upload.UploadResponse;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface PhoneService {

    /**
     * Called without a token; CheckTokenInterceptor also calls it through an uncached client to
     * obtain a new JWT after a 401.
     */
    @POST("/api/tunny/token/get")
    Call<Token> login(@Body User user);

    /**
     * With only the Gson converter registered, the String body is sent as a JSON string literal,
     * in quotes.
     */
    @POST("/api/tunny/logout")
    Call<Token> logout(@Body String device);

    @GET("/api/mule/get_contact_information")
    Call<ContactInformation> getContactInformation();

    @POST("/api/tunny/beta_token/get")
    Call<LoginInfo> individualLogin(@Body User user);

    /**
     * Sends the current token both as the Authorization header and as the JSON body.
     */
    @POST("/api/tunny/token/refresh")
    Call<Token> refreshToken(@Header("Authorization") String header, @Body Token token);

    @GET("/api/mule/my_phones")
    Call<List<Phone>> getPhoneList(@Header("Authorization") String header);

    @GET("/api/donkey/my_phones")
    Call<List<Phone>> getPhoneList_deprecated(@Header("Authorization") String header);

    @GET("/api/mule/phones/{id}/status/check")
    Call<CloudPhone> restartCheckPhone(@Header("Authorization") String header, @Path("id") String id);

    /**
     * Call<Void> discards any response body, so only the status code is left to check.
     */
    @POST("/api/mule/phones/{id}/action")
    Call<Void> closeOrOpenPhone(@Header("Authorization") String header,
                                @Path("id") String id,
                                @Body Action body);

    /**
     * Returns the raw ResponseBody without Gson conversion; the caller must read or close it.
     */
    @POST("/api/mule/my_phones/{id}/action")
    Call<ResponseBody> reportStatus(@Header("Authorization") String header,
                                    @Path("id") String id,
                                    @Body Action body);

    @PATCH("/api/tunny/users/update_password")
    Call<Void> modifyPassword(@Header("Authorization") String header,
                              @Body UpdatePassword body);

    /**
     * Three methods share this PUT path. This one sends an UploadFile as JSON, while the two below
     * send one multipart part with the file's Md5, Size, Type and uuid in headers. The Observable
     * variant wraps the whole Response, so HTTP error codes arrive as values rather than errors.
     * With ApiClient's synchronous adapter, it runs on the subscribing thread.
     */
    @PUT("/api/whale/fileserver/{filename}/upload")
    Call<Void> uploadFile(@Header("Authorization") String header,
                          @Path("filename") String path,
                          @Body UploadFile uploadFile);

    //文件分段上传，Call
    @PUT("/api/whale/fileserver/{filename}/upload")
    @Multipart
    Call<UploadResponse> uploadFile(@Header("Authorization") String header,
                                    @Header("Md5") String Md5,
                                    @Header("Size") long Size,
                                    @Header("Type") int Type,
                                    @Header("uuid") String uuid,
                                    @Path("filename") String path,
                                    @Part MultipartBody.Part filename);

    //文件分段上传，RxJava
    @PUT("/api/whale/fileserver/{filename}/upload")
    @Multipart
    Observable<Response<UploadResponse>> uploadFileRx(@Header("Authorization") String header,
                                                     @Header("Md5") String Md5,
                                                     @Header("Size") long Size,
                                                     @Header("Type") int Type,
                                                     @Header("uuid") String uuid,
                                                     @Path("filename") String path,
                                                     @Part MultipartBody.Part filename);

    //问题反馈接口
    @POST("/api/mule/beta_feedback")
    Call<Void> feedBack(@Header("Authorization") String header,
                        @Body FeedBackContent body);


    @POST("/api/eagle/reportscreenshotlog")
    Call<Void> screenShotLog(@Header("Authorization") String header,
                             @Body ReportScreenShotReq reportScreenShotReq);

    /**
     * Register and cancel share the MachineInfo body type and both return raw bodies the caller
     * must close.
     */
    @POST("/api/mule/notification_push/machine_token")
    Call<ResponseBody> uploadPushToken(@Header("Authorization") String header,
                                       @Body MachineInfo machineInfo);

    @POST("/api/mule/notification_push/cancel_machine_token")
    Call<ResponseBody> cancelPushToken(@Header("Authorization") String header,
                                       @Body MachineInfo machineInfo);

    @POST("/api/mule/check_version")
    Call<VersionUpdateRes> versionUpdate(@Header("Authorization") String header,
                                         @Body VersionUpdateReq machineInfo);

    /**
     * A GET carrying only the Authorization header; Gson converts the response into
     * UserPermission.
     */
    @GET("/api/mule/user_action_permissions/client")
    Call<UserPermission> checkUserPermissions(@Header("Authorization") String header);
}
