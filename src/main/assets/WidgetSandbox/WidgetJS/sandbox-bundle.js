// Placeholder for the widget sandbox bundle: the native engine stand-in runs no script.
