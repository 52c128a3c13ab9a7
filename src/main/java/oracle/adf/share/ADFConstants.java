package oracle.adf.share;

public class ADFConstants {

    /**
     * Private constructor: this class only holds constants and is never instantiated.
     */
    private ADFConstants() {}

    // init parameter for CpxFileName
    public static final String INIT_PARAMETER_NAME = "CpxFileName";

    // init parameter for encoding
    public static final String INIT_PARAMETER_ENCODING = "encoding";

    // init parameter for the unauthorized error page
    public static final String INIT_PARAMETER_UNAUTHORIZED_PAGE = "unauthorizedErrorPage";

    // init parameter for the single threaded session flag
    public static final String INIT_PARAMETER_SINGLE_THREADED_SESSION = "singleThreadedSession";

    // init parameter for the authorization handler
    public static final String INIT_PARAMETER_AUTHORIZATION_HANDLER = "authorizationHandler";

    // Session key for invalidating the binding container def
    public static final String SESSION_INVALIDATE_BINDINGCONTAINER_DEF = "adf_session_invalidate_bindingcontainer_def";

    // init parameter for locktimeout
    public static final String INIT_PARAMETER_LOCK_TIMEOUT = "adf.filterlocktimeout";



    /** authentication servlet **/
    /** success url */
    public static String AUTH_SUCCESS_URL = "success_url";
    /** return url */
    public static String AUTH_RETURN_URL = "end_url";
    /** cancel url */
    public static String AUTH_CANCEL_URL = "cancel_url";
    /** authentication servlet name */
    public static String AUTH_SERVLET_NAME = "adfAuthentication";
    /** allow overwrite of success_url */
    public static String AUTH_ALLOW_SUCCESS_URL_OVERWRITE = "allow_success_url_param_overwrite";

    /** allow overwrite of logout url */
    public static String AUTH_ALLOW_LOGOUT_URL_OVERWRITE = "allow_logout_url_param_overwrite";
}
