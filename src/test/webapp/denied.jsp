denied
