// Stand-in for the archive product's constants (not served by any registry); the crawler uses none.
package com.informatica.fas.constants;

public interface FASConstants {
}
