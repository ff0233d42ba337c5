/*
 * An empty marker interface: it declares no methods, so implementing it adds only a type.
 */
package definitions;

public interface CountrySelected {
}
