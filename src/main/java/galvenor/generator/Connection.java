/*
 * Output endpoint that MotorolaGenerator hands each MotorolaState to through accept.
 */
package galvenor.generator;

import app.control.Filter;

public interface Connection extends Filter<MotorolaState>
{
}
