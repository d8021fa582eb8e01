/*
 * Declares the app's HTTP API as a Retrofit interface. Each method describes one POST request: the
 * path comes from its annotation, the parameters become form fields, multipart parts or a raw
 * body, and the result is an RxJava 2 Observable of the parsed response type. Retrofit needs an
 * RxJava 2 call adapter registered to return these Observables, and the request runs only when the
 * Observable is subscribed to. The companion supplies three base URLs, all overridable by one
 * system property. Paths carry no host and no leading slash, so each one is resolved against
 * whichever base URL the Retrofit instance calling it was built with.
 */
package com.sollevia.retrofitutilskt

import com.sollevia.retrofitutilskt.parcelable.AlipayOrderInfo
import com.sollevia.retrofitutilskt.parcelable.AppVersionInfo
import com.sollevia.retrofitutilskt.parcelable.CategoryInfo
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.IMUserInfo
import com.sollevia.retrofitutilskt.parcelable.MessageStatusCountInfo
import com.sollevia.retrofitutilskt.parcelable.NearbyDetailInfo
import com.sollevia.retrofitutilskt.parcelable.CallaZa
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfo
import com.sollevia.retrofitutilskt.parcelable.UploadImagesInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.parcelable.VIPOrderInfo
import com.sollevia.retrofitutilskt.parcelable.WechatPayInfo
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {





    /**
     * Holds the base URLs used to build the Retrofit instances. "callaza.server" is read once,
     * when the companion is first initialised, so setting the property after any of these values
     * has been read has no effect. If the property is absent, getProperty returns null and each
     * URL falls back to its own default. Retrofit rejects a base URL that does not end in "/",
     * which is why the override must end with one.
     */
    companion object {
        // -Dcallaza.server=http://127.0.0.1:<port>/ (ending in "/") points all three at one stub server.
        private val server: String? = System.getProperty("callaza.server")
        val baseUrl = server ?: "http://203.0.113.1:8080/"
        /**
         * Base meant for the "user/getToken.json" and "user/refresh.json" calls above. When the
         * override is set, it equals baseUrl, so the stub server must answer those paths as well
         * as the "nearby-rest" ones.
         */
        val imUrl = server ?: "https://api-cn.ronghub.com/"
        val wechatPayUrl = server ?: "https://api.mch.weixin.qq.com/"
    }



    /******************************    融云相关   ***********************************************/
    @FormUrlEncoded
    @POST("user/getToken.json")
    fun getIMUserInfo(@Field("userId") userId: String, @Field("name") name: String, @Field("portraitUri") portraitUri: String): Observable<IMUserInfo>
    /**
     * Posts the same three form fields as getIMUserInfo, but to "user/refresh.json" instead of
     * "user/getToken.json". Both calls are parsed into IMUserInfo, so one response type serves
     * both endpoints. Every argument is a non-null String, so all three fields are always present
     * in the body.
     */
    @FormUrlEncoded
    @POST("user/refresh.json")
    fun setIMUserInfo(@Field("userId") userId: String, @Field("name") name: String, @Field("portraitUri") portraitUri: String): Observable<IMUserInfo>
    /******************************  登录相关 *****************************************/

    /**
     * 发送验证码
     */
    @POST("nearby-rest/login/getVcode")
    @FormUrlEncoded
    fun sendVerificationCode(
            @Field("phone") phoneNumber: String
    ): Observable<CommonResultInfo>

    /**
     * 去注册
     */
    @POST("nearby-rest/login/registerUserInfo")
    @FormUrlEncoded
    fun register(
            @Field("phone") phone: String,
            @Field("password") psw: String,
            @Field("vCode") vCode: String,
            @Field("province") province: String,
            @Field("city") city: String,
            @Field("adcode") adCode: String
    ): Observable<UserInfo>

    /**
     * 登录
     */
    @POST("nearby-rest/login/userInfoLogin")
    @FormUrlEncoded
    fun loginIn(
            @Field("phone") phone: String,
            @Field("password") psw: String
    ): Observable<UserInfo>

    /**
     * 重置密码 获取验证码
     */
    @POST("nearby-rest/login/getPasswordVcode")
    @FormUrlEncoded
    fun getResetPWDVCode(
            @Field("phone") phoneNumber: String
    ): Observable<CommonResultInfo>

    /**
     * 重置密码
     */
    @POST("nearby-rest/login/resetPassword")
    @FormUrlEncoded
    fun resetPassword(
            @Field("phone") phone: String,
            @Field("password") psw: String,
            @Field("vCode") vCode: String
    ): Observable<CommonResultInfo>







    /**
     * 上传图片
     */
    @POST("nearby-rest/project/uploadFile")
    @Multipart
    fun uploadImages(
            @Part file: MutableList<MultipartBody.Part>
    ): Observable<UploadImagesInfo>


    /**
     * 发布商圈信息
     */
    @POST("nearby-rest/project/addProject")
    @FormUrlEncoded
    fun publishInfo(@Field("id") id:String?,
                    @Field("userToken") userToken:String,
                    @Field("contacts") contacts:String,
                    @Field("phone") phone:String,
                    @Field("details") details:String,
                    @Field("imgUrl") images:String?,
                    @Field("latitude") latitude:String,
                    @Field("longitude") longitude:String,
                    @Field("proParentCategory") categoryId:String,
                    @Field("proSubCategory") categoryChildId:String?):Observable<CommonResultInfo>


    /**
     * 发布交友信息
     */
    @POST("nearby-rest/friends/addFriends")
    @FormUrlEncoded
    fun publishDating(@Field("id") id:String?,
                    @Field("userToken") userToken:String,
                    @Field("nickName") name:String,
                    @Field("sex") sex:String,
                    @Field("age") age:String,
                    @Field("phone") phone:String,
                    @Field("wechat") wechat:String,
                    @Field("qq") qq:String,
                    @Field("selfIntroduction") selfIntroduction:String,
                    @Field("requirements") requirements:String,
                    @Field("imgUrl") images:String?,
                    @Field("latitude") latitude:String,
                    @Field("longitude") longitude:String):Observable<CommonResultInfo>

    /**
     * 添加简历
     */
    @POST("nearby-rest/resume/addResume")
    @FormUrlEncoded
    fun publishVitae(@Field("id") id:String?,
                    @Field("userToken") userToken:String,
                    @Field("name") name:String,
                    @Field("sex") sex:String,
                    @Field("age") age:String,
                    @Field("phone") phone:String,
                    @Field("skillCertificate") skillCertificate:String,
                    @Field("occupation") occupation:String,
                    @Field("requirements") requirements:String,
                    @Field("imgUrl") images:String?,
                    @Field("latitude") latitude:String,
                    @Field("longitude") longitude:String,
                    @Field("proParentCategory") categoryId:String,
                    @Field("proSubCategory") categoryChildId:String):Observable<CommonResultInfo>

    /**
     * 删除消息
     */
    @POST("nearby-rest/system/deleteSystemMsg")
    @FormUrlEncoded
    fun deleteSystemMessage(@Field("id") id:Int):Observable<CommonResultInfo>

    /**
     * 删除我的发布信息
     */
    @POST("nearby-rest/project/deleteProject")
    @FormUrlEncoded
    fun deleteMyPublishInfo(@Field("id") id:String):Observable<CommonResultInfo>


    /**
     * 获取用户的基本信息
     */
    @POST("nearby-rest/login/getUserInfo")
    @FormUrlEncoded
    fun getUserInfoByUserId(@Field("userId") userId:String?):Observable<UserInfo>

    /**
     * 获取我的信息
     */
    @POST("nearby-rest/login/queryUserInfo")
    @FormUrlEncoded
    fun getUserInfo(@Field("userToken") userToken:String?):Observable<UserInfo>

    /**
     * 获取交友信息详情
     */
    @POST("nearby-rest/friends/queryFriendsDetails")
    @FormUrlEncoded
    fun getDatingInfoDetail(@Field("userToken") userToken:String,
                            @Field("id") id:String? = null):Observable<NearbyDetailInfo>




    /**
     * 获取简历信息详情
     */
    @POST("nearby-rest/resume/queryResumeDetails")
    @FormUrlEncoded
    fun getVitaeInfoDetail(@Field("userToken") userToken:String,
                            @Field("id") id:String? = null):Observable<NearbyDetailInfo>

    /**
     * 获取我的发布信息
     */
    @POST("nearby-rest/project/queryProjectList")
    @FormUrlEncoded
    fun getMyPublishInfo(@Field("userToken") userToken:String,
                         @Field("page") page:String,
                         @Field("limit") limit:String?="20"):Observable<CallaZa>

    /**
     * 获取我的浏览记录
     */
    @POST("nearby-rest/project/queryProjectLogsList")
    @FormUrlEncoded
    fun getMyHistory(@Field("userToken") userToken:String,
                         @Field("page") page:String,
                         @Field("limit") limit:String?="20"):Observable<CallaZa>

    /**
     * 查询订单状态
     */
    @POST("pay/orderquery")
    fun checkWechatPayResult(@Body typedJsonString:String):Observable<String>

    /**
     * 下单商户信息
     */
    @POST("nearby-rest/weiChart/getPrepayId")
    @FormUrlEncoded
    fun createWechatPayInfo(@Field("orderNo") orderNo:String,@Field("userToken") userToken:String):Observable<WechatPayInfo>

    /**
     * 下单商户信息
     */
    @POST("nearby-rest/aliPay/pay")
    @FormUrlEncoded
    fun createAlipayInfo(@Field("orderNum") orderNum:String):Observable<AlipayOrderInfo>

    /**
     * 生成VIP会员订单
     */
    @POST("nearby-rest/app/addOrder")
    @FormUrlEncoded
    fun createVIPOrder(@Field("type") type:String,@Field("userToken") userToken:String):Observable<VIPOrderInfo>

    /**
     * 修改系统消息已读状态
     */
    @POST("nearby-rest/system/addSystemRecord")
    @FormUrlEncoded
    fun changeSystemMessageStatus(@Field("userToken") userToken:String,@Field("systemMsgId") systemMsgId:String):Observable<CommonResultInfo>

    /**
     * 浏览商圈信息（记录浏览次数）
     */
    @POST("nearby-rest/project/saveProjectLogs")
    @FormUrlEncoded
    fun addMyHistory(@Field("id") infoId:String,@Field("type") type:Int,@Field("userToken") userToken:String):Observable<CommonResultInfo>

    /**
     * 查询版本信息
     */
    @POST("nearby-rest/project/queryVersion")
    fun checkAppVersion():Observable<AppVersionInfo>

    /**
     * 获取未读信息条数
     */
    @POST("nearby-rest/system/queryUnReadMsgCount")
    @FormUrlEncoded
    fun getMessageStatusCount(@Field("userToken") userToken:String,@Field("type") type:String?=null):Observable<MessageStatusCountInfo>

    /**
     * 获取系统消息
     */
    @POST("nearby-rest/system/querySystemMsgList")
    @FormUrlEncoded
    fun getSystemMessage(@Field("userToken") userToken:String,@Field("page") page:String,@Field("limit") limit:String?="20"):Observable<SystemMessageInfo>

    /**
     * 获取附近商圈信息
     */
    @POST("nearby-rest/category/queryDataByCategoryList")
    @FormUrlEncoded
    fun getCallaZa(@Field("categoryId") categoryId:String?,@Field("latitude") latitude:String,@Field("longitude") longitude:String):Observable<CallaZa>

    /**
     * 设置用户信息
     */
    @POST("nearby-rest/login/updateUserInfo")
    @FormUrlEncoded
    fun setUserInfo(@Field("userToken") userToken:String?,
                    @Field("headImg") avatar:String?,
                    @Field("nickName") nickName:String,
                    @Field("sex") gender:String):Observable<UserInfo>


    /**
     * 获取分类信息
     */
    @POST("nearby-rest/category/queryCategoryList")
    @FormUrlEncoded
    fun getCategory(@Field("type") type:Int):Observable<CategoryInfo>

    /**
     * 获取商圈信息详情
     */
    @POST("nearby-rest/project/queryProjectDetails")
    @FormUrlEncoded
    fun getBusinessInfoDetail(@Field("userToken") userToken:String,@Field("id") id:String?):Observable<NearbyDetailInfo>

    /**
     * 下架商圈信息
     */
    @POST("nearby-rest/project/offProject")
    @FormUrlEncoded
    fun offBusinessInfo(@Field("userToken") userToken:String,@Field("id") id:String?):Observable<CommonResultInfo>

    /**
     * 下架简历信息
     */
    @POST("nearby-rest/resume/offResume")
    @FormUrlEncoded
    fun offVitaeInfo(@Field("userToken") userToken:String,@Field("id") id:String?):Observable<CommonResultInfo>

    /**
     * 下架交友信息
     */
    @POST("nearby-rest/friends/offFriends")
    @FormUrlEncoded
    fun offDatingInfo(@Field("userToken") userToken:String,@Field("id") id:String?):Observable<CommonResultInfo>


}
