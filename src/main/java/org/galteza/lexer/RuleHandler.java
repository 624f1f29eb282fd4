package org.galteza.lexer;

/**
 * Receives the matches of a rule of a {@link RuleSet}.
 * @see RuleSet#addCallback(String, RuleHandler)
 */
public interface RuleHandler {

    /**
     * Called for each match of a rule this handler is registered for.
     * @param rule the name of the rule that matched
     * @param input the text the rule matched, after any escaper has been applied
     */
    void match(String rule, String input);
}
