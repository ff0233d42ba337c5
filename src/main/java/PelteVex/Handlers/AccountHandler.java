/*
 * Wraps the account endpoints of a Retrofit service behind callback methods on a lazily created
 * shared handler: registration, profile update and fetch, deletion, password recovery by phone
 * number, avatar download and upload, and GDPR acceptance. Each request method enqueues an
 * asynchronous call carrying a credential read from the static Service fields, either the API key
 * or the current access token. Every outcome goes to one of two exits. On success the method
 * dismisses the progress dialog and hands the payload to the listener; otherwise it calls
 * handleError with a title resource, a message and a code. Some methods show a progress dialog
 * first and start the call only once that dialog is visible.
 */
package PelteVex.Handlers;

import PelteVex.Models.Account.RegisterInfo;
import PelteVex.Models.Account.RegisterResult;
import PelteVex.Models.Account.UpdateInfoResult;
import PelteVex.Models.Account.UserImage;
import PelteVex.Models.UpdateResult;
import PelteVex.Service;
import PelteVex.Services.AccountService;

import android.content.Context;
import android.content.DialogInterface;

import gr.iqs.apollon.R;

import misc.BaseServiceHandler;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Binds the generic base handler to AccountService, so getService() yields the interface whose
 * methods are called below.
 */
public class AccountHandler extends BaseAPIHandler<AccountService> {
    /**
     * Shared instance; replaced whenever Init is called again.
     */
    private static AccountHandler mInstance;

    public AccountHandler(Context context) {
        super(context);
    }

    /**
     * Always builds a new handler and discards any previous one, so calling it again changes the
     * Context seen by later sharedInstance callers.
     */
    public static void Init(Context context) {
        mInstance = new AccountHandler(context);
    }

    /**
     * The context argument is used only when no instance exists yet; later calls return the
     * existing handler and ignore the Context passed in.
     */
    public static AccountHandler sharedInstance(Context context) {
        if (mInstance == null)
            Init(context);
        return mInstance;
    }

    /**
     * Supplies the service interface type that the base handler works with.
     */
    @Override
    protected Class<AccountService> serviceClass() {
        return AccountService.class;
    }

    /**
     * Sends the registration data with the API key rather than an access token. Success needs both
     * an HTTP 2xx status and a body whose isSuccessful() is true; the listener then gets the inner
     * response, the HTTP code and the result's own code.
     */
    public void register(RegisterInfo register, final BaseServiceHandler.OnResultReadyListener<RegisterResult.RegisterResponse> onReadyListener) {
        getService().register(Service.API_KEY, register).enqueue(new Callback<RegisterResult>() {
            @Override
            public void onResponse(Call<RegisterResult> call, Response<RegisterResult> response) {
                // This default message survives only when the HTTP status is not successful. A
                // non-null body that reports failure replaces it with its own error, and a null
                // body replaces it with the HTTP status message.
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    RegisterResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            // The dialog is dismissed before the listener runs.
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            // Returning here skips the handleError call below, which is the single
                            // exit for all failure branches.
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                // For example, a 500 response arrives here with the generic message and code 500,
                // while a 200 whose body reports failure passes 200 along with the server's error
                // text.
                handleError(R.string.register, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<RegisterResult> call, Throwable t) {
                // Network or conversion failures have no HTTP status, so -1 is passed as the code.
                handleError(R.string.register, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }

    /**
     * Uses the same success test as register but authenticates with Service.Access_Token, which is
     * set by a TokenUpdated overload; an empty token is still sent as is.
     */
    public void update(RegisterInfo register, final BaseServiceHandler.OnResultReadyListener<UpdateInfoResult.UpdateInfoResponse> onReadyListener) {
        getService().update(Service.Access_Token, register).enqueue(new Callback<UpdateInfoResult>() {
            @Override
            public void onResponse(Call<UpdateInfoResult> call, Response<UpdateInfoResult> response) {
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    UpdateInfoResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                handleError(R.string.account_profile_header, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<UpdateInfoResult> call, Throwable t) {
                handleError(R.string.account_profile_header, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }

    /**
     * Fetches the stored profile with only the token. Its result type matches update, so both use
     * the UpdateInfoResponse listener.
     */
    public void info(final BaseServiceHandler.OnResultReadyListener<UpdateInfoResult.UpdateInfoResponse> onReadyListener) {
        getService().info(Service.Access_Token).enqueue(new Callback<UpdateInfoResult>() {
            @Override
            public void onResponse(Call<UpdateInfoResult> call, Response<UpdateInfoResult> response) {
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    UpdateInfoResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                handleError(R.string.account_profile_header, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<UpdateInfoResult> call, Throwable t) {
                handleError(R.string.account_profile_header, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }

    /**
     * Deletes the account tied to the access token; the token fields in Service are not cleared
     * here.
     */
    public void delete(final BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse> onReadyListener) {
        getService().delete(Service.Access_Token).enqueue(new Callback<UpdateResult>() {
            @Override
            public void onResponse(Call<UpdateResult> call, Response<UpdateResult> response) {
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    UpdateResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                handleError(R.string.account_profile_header, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<UpdateResult> call, Throwable t) {
                handleError(R.string.account_profile_header, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }

    /**
     * Unlike the other calls, the listener receives the whole RegisterResult and is notified for
     * any non-null body without checking isSuccessful(), so the caller must inspect the result
     * itself. The request is enqueued only inside the OnShowListener, after the progress dialog
     * becomes visible.
     */
    public void forget(final String phoneno, final BaseServiceHandler.OnResultReadyListener<RegisterResult> onReadyListener) {
        showProgress(R.string.account_profile_header, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getService().forget(Service.API_KEY, phoneno).enqueue(new Callback<RegisterResult>() {
                    @Override
                    public void onResponse(Call<RegisterResult> call, Response<RegisterResult> response) {
                        String errMsg = getContext().getString(R.string.generic_error_message);
                        if (response.isSuccessful()) {
                            RegisterResult result = response.body();
                            if (result != null) {
                                dismissProgress();
                                onReadyListener.onResultReady(result, response.code(), result.getCode());
                                return;
                            } else
                                errMsg = response.message();
                        }
                        handleError(R.string.account_profile_header, errMsg, onReadyListener, response.code());

                    }

                    @Override
                    public void onFailure(Call<RegisterResult> call, Throwable t) {
                        handleError(R.string.account_profile_header, t.getLocalizedMessage(), onReadyListener, -1);

                    }
                });

            }
        });
    }

    /**
     * There is no result envelope here, so any non-null body counts as success and -1 is passed as
     * the result code.
     */
    public void getAvatar(final BaseServiceHandler.OnResultReadyListener<ResponseBody> onResultReadyListener) {
        showProgress(R.string.account_profile_header, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getService().avatar(Service.Access_Token).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        String errMsg = getContext().getString(R.string.generic_error_message);
                        if (response.isSuccessful()) {
                            // The OkHttp body is handed to the listener, which must read and close
                            // it.
                            ResponseBody bytes = response.body();
                            if (bytes != null) {
                                dismissProgress();
                                onResultReadyListener.onResultReady(bytes, response.code(), -1);
                                return;
                            } else
                                errMsg = response.message();
                        }
                        handleError(R.string.account_profile_header, errMsg, onResultReadyListener, response.code());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        handleError(R.string.account_profile_header, t.getLocalizedMessage(), onResultReadyListener, -1);

                    }
                });

            }
        });
    }

    /**
     * Uploads the image under the access token and, like forget and getAvatar, waits for the
     * progress dialog to show before enqueuing.
     */
    public void setAvatar(final UserImage image, final BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse> onResultReadyListener) {
        showProgress(R.string.account_profile_header, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getService().setAvatar(Service.Access_Token, image).enqueue(new Callback<UpdateResult>() {
                    @Override
                    public void onResponse(Call<UpdateResult> call, Response<UpdateResult> response) {
                        String errMsg = getContext().getString(R.string.generic_error_message);
                        if (response.isSuccessful()) {
                            UpdateResult result = response.body();
                            if (result != null) {
                                if (result.isSuccessful()) {
                                    dismissProgress();
                                    onResultReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                                    return;
                                }
                                else
                                    errMsg = result.getError();
                            } else
                                errMsg = response.message();
                        }
                        handleError(R.string.account_profile_header, errMsg, onResultReadyListener, response.code());
                    }

                    @Override
                    public void onFailure(Call<UpdateResult> call, Throwable t) {
                        handleError(R.string.account_profile_header, t.getLocalizedMessage(), onResultReadyListener, -1);

                    }
                });

            }
        });
    }

    /**
     * Handles the result envelope the same way as delete, and sends nothing beyond the access
     * token.
     */
    public void GdprAccept(final BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse> onResultReadyListener) {
        getService().GdprAccept(Service.Access_Token).enqueue(new Callback<UpdateResult>() {
            @Override
            public void onResponse(Call<UpdateResult> call, Response<UpdateResult> response) {
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    UpdateResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            dismissProgress();
                            onResultReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                handleError(R.string.account_profile_header, errMsg, onResultReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<UpdateResult> call, Throwable t) {
                handleError(R.string.account_profile_header, t.getLocalizedMessage(), onResultReadyListener, -1);

            }
        });
    }
}
