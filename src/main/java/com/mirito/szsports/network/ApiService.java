package com.mirito.szsports.network;

import a.ab;

import c.b_2;
import c.b.a_2;
import c.b.c_2;
import c.b.e;
import c.b.o;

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
     * @param finishName 跟踪名
     * @param endLatitude 结束时的纬度
     * @param endLongitude 结束时的经度
     * @param token 当前跟踪的token
     */
    @e
    @o(a = "marathons/finish_trace")
    b_2<CommonResult<Void>> finishTrace(@c_2(a = "user_id") String userId,
                                            @c_2(a = "token") String token,
                                            @c_2(a = "lat") double endLatitude,
                                            @c_2(a = "lon") double endLongitude,
                                            @c_2(a = "entity_name") String finishName);

    /**
     * 完成当前马拉松运动
     * @param userId 用户编号
     * @param token 当前马拉松运动令牌
     * @param stepNumber 跑步运动步数
     * @param endLatitude 结束纬度
     * @param endLongitude 结束经度
     */
    @e
    @o(a = "marathons/finish_run")
    b_2<CommonResult<Void>> finishRun(@c_2(a = "user_id") String userId,
                                          @c_2(a = "token") String token,
                                          @c_2(a = "step_number") int stepNumber,
                                          @c_2(a = "lat") double endLatitude,
                                          @c_2(a = "lon") double endLongitude);

    /**
     * 得到马拉松全程信息
     * @param marathonItemId 马拉松比赛编号
     */
    @e
    @o(a = "marathons/get_marathon_info")
    b_2<CommonResult<Marathon>> getMarathonInfo(@c_2(a = "marathon_item_id") String marathonItemId);

    /**
     * 开始跑步
     *
     * @param userId          用户编号
     * @param marathonItemId  马拉松比赛编号
     * @param startLatitude   该次跑步计划开始点纬度
     * @param startLongitude 该次跑步计划开始点经度
     */
    @e
    @o(a = "marathons/start_run")
    b_2<CommonResult<MarathonSingleRecord>> startRun(@c_2(a = "user_id") String userId,
                                            @c_2(a = "marathon_item_id") String marathonItemId,
                                            @c_2(a = "offset") int kind, 
                                            @c_2(a = "lat") double startLatitude,
                                            @c_2(a = "lon") double startLongitude);

    /**
     * 开始跟踪运动过程
     * @param userId 用户编号
     * @param traceName 跟踪名
     * @param startLatitude 开始纬度
     * @param startLongitude 开始经度
     */
    @e
    @o(a = "marathons/start_trace")
    b_2<CommonResult<MarathonSingleRecord>> startTrace(@c_2(a = "user_id") String userId,
                                                           @c_2(a = "marathon_item_id") String marathonItemId,
                                                           @c_2(a = "offset") int kind,
                                                           @c_2(a = "lat") double startLatitude,
                                                           @c_2(a = "lon") double startLongitude,
                                                           @c_2(a = "entity_name") String traceName);

    /**
     * 创建贴子
     * @param userId 用户ID
     * @param content 贴子内容
     * @param images 图片
     * @return 返回结果
     */
    @e
    @o(a = "posts")
    b_2<CommonResult<Void>> createPost(@c_2(a = "user_id") String userId,
                                           @c_2(a = "content") String content,
                                           @c_2(a = "images") String images);

    /**
     * 上传图片
     */
    @o(a = "posts/images")
    b_2<CommonResult<PostImages>> uploadImages(@a_2 ab image);
    
    /**
     * 上传每日走路的步数
     *
     * @param userId 用户ID
     * @param stepCounts 步数
     * @param deviceId 设备ID
     */
    @e
    @o(a = "pedometer/upload_daily_steps")
    b_2<CommonResult<StepRecord>> uploadDailySteps(@c_2(a = "user_id") String userId,
                                           @c_2(a = "step_counts") int stepCounts,
                                           @c_2(a = "device_id") String deviceId);


    /**
     * 分享奖励积分
     * @param userId 用户编号
     */
    @e
    @o(a = "credit_details/share_credit")
    b_2<CommonResult<Void>> shareCredit(@c_2(a = "user_id") String userId);

    /**
     * 获取最新消息提示条数
     *
     * @param userId 用户编号
     * @param versionCode 消息最新版本Key
     * @return 结果
     */
    @e
    @o(a = "users/get_new_notice_status")
    b_2<CommonResult<NoticeStatus>> getNewNoticeStatus(@c_2(a = "user_id") String userId,
                                                           @c_2(a = "version_code") String versionCode);
}
