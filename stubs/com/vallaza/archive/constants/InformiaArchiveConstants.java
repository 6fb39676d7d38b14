// Stand-in for the platform's archive constants (not in this repository); the crawler uses none.
package com.vallaza.archive.constants;

public interface InformiaArchiveConstants {
}
