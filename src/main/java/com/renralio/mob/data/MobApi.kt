/*
 * Declares the daemon's HTTP routes as Retrofit suspend functions, each relative to the client's
 * base URL. Most calls decode the JSON body into a model type, and a non-2xx status makes them
 * throw. Calls typed Response<Unit> hand back the status instead, so their callers must check it
 * themselves. Query parameters that are null are left off the URL, and Kotlin fills in default
 * arguments before Retrofit builds the request.
 */
package com.renralio.mob.data

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * mobd's HTTP surface, as raw JSON shapes.
 */
interface MobApi {
  @GET("health")
  suspend fun getHealth(): Health

  @GET("config")
  suspend fun config(): ConfigView

  @GET("settings")
  suspend fun settings(): SettingsInfo

  @PUT("settings")
  suspend fun saveSettings(@Body settings: MachineSettings): SettingsInfo

  /**
   * Returns Response<Unit> rather than a body, so a rejected change does not throw and the caller
   * has to read isSuccessful.
   */
  @PUT("config")
  suspend fun saveConfig(@Body change: ConfigChange): Response<Unit>

  @GET("maintenance/latest")
  suspend fun latestRelease(): ReleaseCheck

  @POST("maintenance")
  suspend fun startMaintenance(@Body request: MaintenanceRequest): MaintenanceStarted

  @GET("maintenance/{id}")
  suspend fun operation(@Path("id") id: String): MaintenanceOp

  @GET("queue")
  suspend fun queue(): Queue

  /**
   * Passing null for since leaves the parameter off the URL.
   */
  @GET("sessions/{id}")
  suspend fun getSession(@Path("id") id: String, @Query("since") since: Long? = null): SessionDetail

  @PATCH("sessions/{id}")
  suspend fun patchSession(@Path("id") id: String, @Body request: PatchSessionRequest): Session

  @DELETE("sessions/{id}")
  suspend fun deleteSession(@Path("id") id: String): Response<Unit>

  /**
   * Sent as a string, so a call without an argument always carries archived=false.
   */
  @GET("sessions")
  suspend fun listSessions(@Query("archived") archived: String = "false"): SessionsResponse

  @GET("collab")
  suspend fun getCollab(@Query("session") sessionId: String): CollabState

  /**
   * With the default null, the request carries no stopTurn parameter at all.
   */
  @POST("collab/requests/{id}/cancel")
  suspend fun cancelRequest(@Path("id") id: String, @Query("stopTurn") stopTurn: Boolean? = null): Response<Unit>

  /**
   * The limit parameter is always sent (20 unless given), while since and before are left out when
   * null.
   */
  @GET("sessions/{id}/history")
  suspend fun sessionHistory(
    @Path("id") id: String,
    @Query("since") since: Long? = null,
    @Query("before") before: String? = null,
    @Query("limit") limit: Int = 20
  ): SessionDetail

  /**
   * Always sends limit (100 by default), and sends sessionId only when it is non-null.
   */
  @GET("tasks")
  suspend fun listTasks(
    @Query("limit") limit: Int = 100,
    @Query("sessionId") sessionId: String? = null
  ): TasksResponse

  @GET("tasks/{id}")
  suspend fun getTask(@Path("id") id: String): Task

  @POST("tasks")
  suspend fun createTask(@Body request: CreateTaskRequest): Task

  @POST("tasks/{id}/cancel")
  suspend fun cancelTask(@Path("id") id: String): Response<Unit>

  /** Deliver a note to a running task. */
  @POST("tasks/{id}/steer")
  suspend fun steerTask(@Path("id") id: String, @Body request: SteerRequest): Response<Unit>

  /** Answer a question a task is blocked on. */
  @POST("tasks/{taskId}/questions/{questionId}/answer")
  suspend fun answerQuestion(
    @Path("taskId") taskId: String,
    @Path("questionId") questionId: String,
    @Body request: AnswerQuestionRequest
  ): Response<Unit>

  /** The desktops of the conversations. */
  @GET("desktops")
  suspend fun listDesktops(): DesktopsResponse

  /** Close a conversation's desktop. */
  @DELETE("desktops/{sessionId}")
  suspend fun closeDesktop(@Path("sessionId") sessionId: String): Response<Unit>

  /** Seed a conversation's desktop again. */
  @POST("desktops/{sessionId}/seed")
  suspend fun seedDesktop(@Path("sessionId") sessionId: String): Response<Unit>

  @Multipart
  @POST("uploads")
  suspend fun upload(@Part file: MultipartBody.Part): Upload
}
