// Stands in for the Flutter embedding's (obfuscated) view event source type.
package io.flutter.view;

public class b {
}
