/*
 * Admin console endpoints for app ratings: one purges the tenant's rating data and answers 204,
 * the other streams a CSV statistics report as a download. The purge resolves the tenant through
 * BaseController. The report reads the tenant and admin user straight from request attributes,
 * sets the download headers, and lets AdminAppRatingService write the CSV into the response
 * stream.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.AdminAppRatingService;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.exception.AppRatingCsvReportException;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The app rating dashboard controller to let admins view and manage various app rating metrics.
 */
@RestController
@Api(tags = {"AppRating"})
public class AdminAppRatingController extends BaseController {

    private static final String HYPHEN = "-";
    // Together with the date pattern and extension, this gives names of the form
    // App-Rating-Report-yyyy-MM-dd-HH-mm.csv, with the current time filled in.
    private static final String APP_RATING_FILENAME_PREFIX = "App-Rating-Report" + HYPHEN;
    private static final String APP_RATING_FILENAME_EXTENSION_CSV = ".csv";
    // Minute precision, so two downloads within the same minute get the same file name.
    private static final String FILE_NAME_DATE_PATTERN = "yyyy-MM-dd-HH-mm";

    private final AdminAppRatingService adminAppRatingService;

    // Constructor injection lets the service field be final.
    @Autowired
    public AdminAppRatingController(AdminAppRatingService adminAppRatingService) {
        this.adminAppRatingService = adminAppRatingService;
    }

    /**
     * Asynchronous request to delete all the Apps Rating details.
     */
    @RequestMapping(value = "/services/console/api/appRating",
        method = RequestMethod.DELETE)
    @ApiOperation(value = "Purges app rating data asynchronously for the tenant",
        notes = "Purges app rating data for the tenant that admin belongs to. "
             + "Purging includes deleting likes and dislikes count, user specific "
             + "likeness info for each app and their in-memory cache")
    @ApiResponses(@ApiResponse(code = 204, message = "Success"))
    public ResponseEntity<String> deleteAppRating(HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        // The purge is handed to the service; the response is an empty 204 once the call returns.
        this.adminAppRatingService.purgeAppRatingData(tenantAdapters);
        return new ResponseEntity(HttpStatus.NO_CONTENT);
    }

    /**
     * API to compose app rating statistics report in CSV format.
     */
    @RequestMapping(value = "/services/console/api/appRating/report",
            method = RequestMethod.GET)
    @ApiOperation(value = "Downloads app rating report in CSV format for the tenant",
            notes = "Downloads app rating report in CSV format for the tenant that admin belongs to. "
                    + "CSV report contains the App Name,App Id,Platform,App Version,App Type,Catalog Provider,"
                    + "Likes,Dislikes formation for each application")
    @ApiResponses(@ApiResponse(code = 200, message = "Success"))
    public void downloadAppRatingCSV(HttpServletRequest request, HttpServletResponse response) {
        // Reads the USER_TENANT_CONTEXT attribute directly rather than calling getTenantContext as
        // the purge endpoint does.
        TenantAdapters tenantAdapters = (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");
        // The admin user comes from the ADMIN_CONSOLE_CONTEXT attribute; either cast yields null
        // when its attribute is missing.
        UserContext userContext = (UserContext)request.getAttribute("ADMIN_CONSOLE_CONTEXT");
        // Headers are set before anything is written to the output stream, since they cannot
        // change once the response is committed.
        response.addHeader("Content-Type", "text/csv");
        // A new SimpleDateFormat is made per request because instances are not thread-safe.
        // Locale.US keeps the digits ASCII, and the time uses the JVM's default time zone.
        String dateTimeInstance = new SimpleDateFormat(FILE_NAME_DATE_PATTERN, Locale.US).format(new Date());
        String fileName = APP_RATING_FILENAME_PREFIX + dateTimeInstance + APP_RATING_FILENAME_EXTENSION_CSV;
        // The name is unquoted in the header; it has no spaces, since the prefix, pattern and
        // extension contain none.
        response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        try {
            // The writer encodes UTF-8 to match the declared character encoding, and the service
            // writes the CSV rows through it.
            OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            adminAppRatingService.composeAppRatingStatisticsCsvReport(tenantAdapters, userContext, writer);
        } catch (IOException ioe) {
            // Wraps the checked IOException in a domain exception so the handler can stay free of
            // a throws clause.
            throw new AppRatingCsvReportException(ioe);
        }
    }
}
