package app.api.internal.result;

/**
 * The result that an ApiListener receives.
 */
public class ResultBase {
}
