<!--- The server's base websocket channel listener: its functions are the class websocket.ChannelListener. --->
