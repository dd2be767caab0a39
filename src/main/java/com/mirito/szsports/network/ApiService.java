package com.mirito.szsports.network;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.Marathon;
import com.mirito.szsports.bean.MarathonSingleRecord;
import com.mirito.szsports.bean.NoticeStatus;
import com.mirito.szsports.bean.PostImages;
import com.mirito.szsports.bean.StepRecord;

public interface ApiService {

    /**
     * 完成当前跟踪的运动过程
     * @param userId 用户编号
     * @param traceName 跟踪名
     * @param endLatitude 结束时的纬度
     * @param endLongitude 结束时的经度
     * @param token 当前跟踪的token
     */
    @FormUrlEncoded
    @POST("marathons/finish_trace")
    Call<CommonResult<Void>> finishTrace(@Field("user_id") String userId,
                                            @Field("token") String token,
                                            @Field("lat") double endLatitude,
                                            @Field("lon") double endLongitude,
                                            @Field("entity_name") String traceName);

    /**
     * 完成当前马拉松运动
     * @param userId 用户编号
     * @param token 当前马拉松运动令牌
     * @param stepNumber 跑步运动步数
     * @param endLatitude 结束纬度
     * @param endLongitude 结束经度
     */
    @FormUrlEncoded
    @POST("marathons/finish_run")
    Call<CommonResult<Void>> finishRun(@Field("user_id") String userId,
                                          @Field("token") String token,
                                          @Field("step_number") int stepNumber,
                                          @Field("lat") double endLatitude,
                                          @Field("lon") double endLongitude);

    /**
     * 得到马拉松全程信息
     * @param marathonItemId 马拉松比赛编号
     */
    @FormUrlEncoded
    @POST("marathons/get_marathon_info")
    Call<CommonResult<Marathon>> getMarathonInfo(@Field("marathon_item_id") String marathonItemId);

    /**
     * 开始跑步
     *
     * @param userId          用户编号
     * @param marathonItemId  马拉松比赛编号
     * @param startLatitude   该次跑步计划开始点纬度
     * @param startLongitude 该次跑步计划开始点经度
     */
    @FormUrlEncoded
    @POST("marathons/start_run")
    Call<CommonResult<MarathonSingleRecord>> startRun(@Field("user_id") String userId,
                                            @Field("marathon_item_id") String marathonItemId,
                                            @Field("offset") int kind, 
                                            @Field("lat") double startLatitude,
                                            @Field("lon") double startLongitude);

    /**
     * 开始跟踪运动过程
     * @param userId 用户编号
     * @param traceName 跟踪名
     * @param startLatitude 开始纬度
     * @param startLongitude 开始经度
     */
    @FormUrlEncoded
    @POST("marathons/start_trace")
    Call<CommonResult<MarathonSingleRecord>> startTrace(@Field("user_id") String userId,
                                                           @Field("marathon_item_id") String marathonItemId,
                                                           @Field("offset") int kind,
                                                           @Field("lat") double startLatitude,
                                                           @Field("lon") double startLongitude,
                                                           @Field("entity_name") String traceName);

    /**
     * 创建贴子
     * @param userId 用户ID
     * @param content 贴子内容
     * @param images 图片
     * @return 返回结果
     */
    @FormUrlEncoded
    @POST("posts")
    Call<CommonResult<Void>> createPost(@Field("user_id") String userId,
                                           @Field("content") String content,
                                           @Field("images") String images);

    /**
     * 上传图片
     */
    @POST("posts/images")
    Call<CommonResult<PostImages>> uploadImages(@Body RequestBody image);
    
    /**
     * 上传每日走路的步数
     *
     * @param userId 用户ID
     * @param stepCounts 步数
     * @param deviceId 设备ID
     */
    @FormUrlEncoded
    @POST("pedometer/upload_daily_steps")
    Call<CommonResult<StepRecord>> uploadDailySteps(@Field("user_id") String userId,
                                           @Field("step_counts") int stepCounts,
                                           @Field("device_id") String deviceId);


    /**
     * 分享奖励积分
     * @param userId 用户编号
     */
    @FormUrlEncoded
    @POST("credit_details/share_credit")
    Call<CommonResult<Void>> shareCredit(@Field("user_id") String userId);

    /**
     * 获取最新消息提示条数
     *
     * @param userId 用户编号
     * @param versionCode 消息最新版本Key
     * @return 结果
     */
    @FormUrlEncoded
    @POST("users/get_new_notice_status")
    Call<CommonResult<NoticeStatus>> getNewNoticeStatus(@Field("user_id") String userId,
                                                           @Field("version_code") String versionCode);
}
