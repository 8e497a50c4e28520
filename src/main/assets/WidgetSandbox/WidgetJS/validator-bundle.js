// Placeholder for the widget validator bundle: the native engine stand-in runs no script.
