/*
 * Decides how the app ends after an uncaught exception by checking which classes appear in the
 * throwable's stack traces and cause chain, and whether the CRASH_REPORT property is set. A crash
 * inside the error dialog or its service goes straight to the saved default handler. Otherwise,
 * without crash reporting the process is killed, without the default handler for the two service
 * classes. With crash reporting, service crashes send a log and other crashes start the error
 * dialog, and then the process is killed.
 */
package net.elnolor.replica.exception;

import android.content.Context;
import android.os.Process;

import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.replica.services.ErrorHandlerService;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.ActivityErrorDialog;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * The handler installed before this one; delegating to it keeps the platform's usual crash
     * behaviour.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private Context context;

    public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
        this.context = context;
        this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger log = LoggerFactory.getLogger(S.log.excHandler);

        boolean isItService = classExistsInStackTrace(throwable, DownloadIssueService.class)
                || classExistsInStackTrace(throwable, IssueManagerService.class);

        boolean isItErrorDialog = classExistsInStackTrace(throwable, ActivityErrorDialog.class)
                || classExistsInStackTrace(throwable, ErrorHandlerService.class);

        // Checked first, so a failure in the error dialog or ErrorHandlerService goes to the
        // default handler and kills the process instead of starting another dialog.
        if (isItErrorDialog) {
            defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            Process.killProcess(Process.myPid());
        }

        if (!PROPERTY.CRASH_REPORT.isSet(context))  {
            if (isItService) {
                log.debug("The process will be killed silently", throwable);
            } else {
                log.debug("The process will be killed", throwable);
                defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }

            Process.killProcess(Process.myPid());
        } else {
            // Service crashes send a log instead of opening the error dialog; all other crashes
            // reach runErrorDialog below.
            if (isItService) {
                log.debug("Service exception", throwable);
                log.debug("The process will be killed");
                ErrorHandlerService.runSendLog(context, throwable);
                Process.killProcess(Process.myPid());
            }

            ErrorHandlerService.runErrorDialog(context, throwable);

            log.debug("The process will be killed", throwable);

            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Compares canonical names against stack frames, where the class's nested, anonymous and lambda
     * classes (Outer$...) count as the class, then recurses through the cause chain; a null
     * throwable ends the search with false.
     */
    private boolean classExistsInStackTrace(Throwable throwable, Class aClass) {
        if (throwable != null) {
            String className = aClass.getCanonicalName();
            for (StackTraceElement stackTraceElement: throwable.getStackTrace()) {
                // For example, when searching for DownloadIssueService, a frame of
                // DownloadIssueService$1 also matches.
                if (className.equals(stackTraceElement.getClassName())
                        || stackTraceElement.getClassName().startsWith(className + "$")) return true;
            }
            return classExistsInStackTrace(throwable.getCause(), aClass);
        }
        return false;
    }
}
