/*
 * Turns a breaking-news HTML file into a string off the main thread. When the template file
 * exists, the HTML is styled with it as an XSLT stylesheet. Only the first In passed to execute is
 * used. With no template the HTML is returned as read. A missing HTML file or any transform error
 * gives null, which BreakingNewsPagerAdapter treats as failure.
 */
package net.elnolor.ui.news;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.elnolor.utils.CommonFactory;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyStyleShitToBreakingNews extends AsyncTask<ApplyStyleShitToBreakingNews.In, String, String> {
    private Logger logger = LoggerFactory.getLogger(S.log.breakingNews);

    @Override
    protected String doInBackground(In... params) {
        // No template: the raw HTML is returned unstyled.
        if (!params[0].template.exists()) {
            try {
                return CommonUtils.convertStreamToStringAndClose(new FileInputStream(params[0].html));
            } catch (FileNotFoundException e) {
                logger.error("error", e);
                return null;
            }
        }
        return transform(params[0]);
    }

    /**
     * Any failure, whether compiling the stylesheet or transforming, is logged and gives null
     * instead of partial output. The whole result is buffered in sw before it is returned.
     */
    private String transform(In in) {
        StringWriter sw = null;
        try {
            TransformerFactory tf = CommonFactory.getInstanceTransformerFactory();
            Templates temp = tf.newTemplates(new StreamSource(in.template));
            Transformer t = temp.newTransformer();
            sw = new StringWriter();
            t.transform(new StreamSource(in.html), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e) {
                    logger.error("error", e);
                }
            }
        }
    }

    /**
     * Input pair: the XSLT template and the HTML file it is applied to.
     */
    public static class In {
        File template;
        File html;

        public In(File template, File html) {
            this.template = template;
            this.html = html;
        }
    }
}
