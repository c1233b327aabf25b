/*
 * Supplies header-name-to-values maps that genericExchange sends when its caller passes no
 * headers.
 */
package com.vmware.rest.client;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface HeadersSupplier extends Supplier<Map<String, List<String>>> {
}
