/*
 * Reads option lines from a connection until an empty line or the end of the stream, records the
 * result in a fresh Options object, and writes the reply on the same connection. Each OPTION: line
 * is first matched against the fixed strings in handleSupportedOption, then against RcOption names
 * in the supported set. Anything else gets an OPTIONNOTSUPPORTED reply, and the OPTIONSSUPPORTED
 * reply is sent only when no option was rejected. Listeners are notified after every call,
 * including one cut short by an IOException.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.streaming.OptionsParsedListener;
import com.mivilin.rescuesdk.internal.streaming.Quality;
import com.mivilin.rescuesdk.internal.util.io.RescueInputStream;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 *
 * Reads the OPTION lines sent by the host up to the first empty line and responds
 * either with OPTIONSSUPPORTED, or with an OPTIONNOTSUPPORTED packet for each unsupported option.
 */
public final class OptionHandlerImpl implements OptionHandler {

    private final Logger logger = InternalLoggerFactory.getLogger(getClass());
    private final Collection<RcOption> supportedOptions = new HashSet<>();
    private final Set<OptionsParsedListener> optionsParsedListeners = new HashSet<>();
    /**
     * Null until the first readAndSendUnsupportedOptions call; each call replaces it.
     */
    private Options options;

    private static final String STROPTION = "OPTION:";

    @Inject
    public OptionHandlerImpl(@RcOptions Set<RcOption> supportedOptions) {
        // Copies the elements, so later addSupportedOptions calls change only this set, not the
        // injected collection.
        this.supportedOptions.addAll(supportedOptions);
    }

    @Override
    public final Options getOptions() {
        return options;
    }

    @Override
    public void addSupportedOptions(RcOption... options) {
        // Adds to the set used by the RcOption lookup; options added after a read only affect
        // later reads.
        supportedOptions.addAll(Arrays.asList(options));
    }

    @Override
    public final boolean readAndSendUnsupportedOptions(Connection connection) {
        boolean success = true;
        try {
            RescueInputStream in = connection.getInputStream();
            OutputStream os = connection.getOutputStream();
            // Replies are buffered in this writer, which uses the platform default charset, and
            // are sent by the single flush after the loop.
            OutputStreamWriter osw = new OutputStreamWriter(os);
            logger.info("Processing remote control options...");
            // Created before any line is read, because handleSupportedOption writes straight into
            // options.
            options = new Options();
            boolean allSupported = true;
            String line;
            // An empty line ends the list, and so does null at the end of the stream, which counts
            // as a complete list. Lines without the OPTION: prefix are skipped without a reply.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.startsWith(STROPTION)) {
                    // Example: "OPTION:CHAT" yields "CHAT", and "OPTION:DEFAULTQUALITY:LOW" yields
                    // "DEFAULTQUALITY:LOW".
                    String option = line.substring(STROPTION.length());
                    // Fixed-string options are accepted whatever the supported set holds, and they
                    // are not added to confirmedOptions.
                    if (!handleSupportedOption(option)) {
                        RcOption rcOption = null;
                        try {
                            // valueOf needs an exact, case-sensitive name, so an unknown or
                            // differently cased name throws and leaves rcOption null.
                            rcOption = RcOption.valueOf(option);
                        } catch (IllegalArgumentException ignored) {
                            //IGNORED
                        }
                        // Example: CHAT is confirmed only if RcOption.CHAT is in supportedOptions.
                        // A valid enum name missing from the set is rejected just like an unknown
                        // name.
                        if (rcOption != null && supportedOptions.contains(rcOption)) {
                            options.optionConfirmed(rcOption);
                        } else {
                            // Each rejected option gets its own block: the keyword line, the
                            // option text without its prefix, then an empty line.
                            osw.write("OPTIONNOTSUPPORTED\n" + option + "\n\n");
                            logger.debug("Option not supported: [{}]", option);
                            allSupported = false;
                        }
                    }
                }
            }
            // When any option was rejected, only the OPTIONNOTSUPPORTED blocks are written, with
            // no summary line.
            if (allSupported) {
                osw.write("OPTIONSSUPPORTED\n\n\n");
                logger.debug("All options supported.");
            }
            osw.flush();
            logger.info("End of options processing.");
        } catch (IOException e) {
            logger.info("End of options processing with failure: {}", e);
            success = false;
        }
        // Runs whether or not an IOException occurred, handing listeners whatever options holds at
        // that point.
        notifyOptionsParsedListeners();
        return success;
    }

    private void notifyOptionsParsedListeners() {
        // Iterates a HashSet, so the order in which listeners are called is unspecified, and a
        // listener added twice is called once.
        for (OptionsParsedListener optionsParsedListener : optionsParsedListeners) {
            optionsParsedListener.onOptionsParsed(options);
        }
    }

    /**
     *
     * Handles the option. Returns false if the option is unsupported.
     *
     * @param option the option without its "OPTION:" prefix
     * @return true if the option was handled
     */
    protected boolean handleSupportedOption(String option) {

        // These are exact, case-sensitive matches. Any other text, including other DEFAULTQUALITY
        // values, returns false and falls through to the RcOption lookup.
        if (option.equals("SENDCONNTYPE")) {
            options.setSendConnType(true);
        } else if (option.equals("DEFAULTQUALITY:AUTO")) {
            // AUTO maps to Quality.DEFAULT() rather than a constant, while MEDIUM maps to MED and
            // DIALUP to MONO.
            options.setDefaultQuality(Quality.DEFAULT());
        } else if (option.equals("DEFAULTQUALITY:LOW")) {
            options.setDefaultQuality(Quality.LOW);
        } else if (option.equals("DEFAULTQUALITY:HIGH")) {
            options.setDefaultQuality(Quality.HIGH);
        } else if (option.equals("DEFAULTQUALITY:MEDIUM")) {
            options.setDefaultQuality(Quality.MED);
        } else if (option.equals("DEFAULTQUALITY:DIALUP")) {
            options.setDefaultQuality(Quality.MONO);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void addOptionsParsedListener(OptionsParsedListener optionsParsedListener) {
        optionsParsedListeners.add(optionsParsedListener);
    }

    @Override
    public void removeOptionsParsedListener(OptionsParsedListener optionsParsedListener) {
        optionsParsedListeners.remove(optionsParsedListener);
    }
}
