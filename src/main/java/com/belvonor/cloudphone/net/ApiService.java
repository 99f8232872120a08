/*
 * Retrofit endpoints that trade a User for a Token and refresh a Token; both emit the whole
 * Response so handlers can branch on its HTTP status.
 */
package com.belvonor.cloudphone.net;

import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.User;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    @POST("/api/tunny/token/get")
    Observable<Response<Token>> login(@Body User user);

    @POST("/api/tunny/token/refresh")
    Observable<Response<Token>> refreshToken(@Body Token tempToken);

}
