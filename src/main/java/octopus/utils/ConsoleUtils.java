package octopus.utils;

import java.io.Reader;
import java.io.Writer;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/**
 * Console helpers for the JSR-223 scripts that devices run.
 */
public class ConsoleUtils {

    /**
     * Prepares the context before a script is evaluated: the given reader and writer become the
     * script's console, the writer takes the errors too when errorsToOut is set, and the engine
     * runs in this context. A null reader or writer keeps the context's own.
     */
    public static void prepareContext(ScriptContext context, ScriptEngine engine, Reader in, Writer out, boolean errorsToOut) {
        if (in != null) {
            context.setReader(in);
        }
        if (out != null) {
            context.setWriter(out);
            // errorsToOut only takes effect with a writer; without one the error writer stays
            // unchanged.
            if (errorsToOut) {
                context.setErrorWriter(out);
            }
        }
        // The engine evaluates in this context from now on, in place of its previous one.
        engine.setContext(context);
    }
}
