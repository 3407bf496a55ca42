connect
