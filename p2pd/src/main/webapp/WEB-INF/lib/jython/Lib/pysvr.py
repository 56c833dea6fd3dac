# Jython console server of the dispatcher. JythonServer imports this module and calls main(port).
# It listens on localhost:port; each client in turn gets a Python prompt, and the lines it sends
# run in one namespace kept for the life of the server. The sockets are NIO channels, so
# interrupting the server thread (JythonServer.stop) ends it with a ClosedByInterruptException.
import sys
import code
from java.io import BufferedReader, InputStreamReader, PrintStream
from java.net import InetSocketAddress
from java.nio.channels import Channels, ServerSocketChannel


class _Output:
    def __init__(self, stream):
        self.stream = stream

    def write(self, text):
        self.stream.print(text)
        self.stream.flush()

    def flush(self):
        self.stream.flush()


def serve(channel, namespace):
    reader = BufferedReader(InputStreamReader(Channels.newInputStream(channel), "UTF-8"))
    out = _Output(PrintStream(Channels.newOutputStream(channel), True, "UTF-8"))
    console = code.InteractiveConsole(namespace)
    saved = sys.stdout, sys.stderr
    sys.stdout = sys.stderr = out
    try:
        more = 0
        while 1:
            if more:
                out.write("... ")
            else:
                out.write(">>> ")
            line = reader.readLine()
            if line is None:
                break
            more = console.push(line)
    finally:
        sys.stdout, sys.stderr = saved


def main(port):
    server = ServerSocketChannel.open()
    server.socket().setReuseAddress(1)
    server.socket().bind(InetSocketAddress("localhost", port))
    namespace = {"__name__": "__console__"}
    try:
        while 1:
            channel = server.accept()
            try:
                serve(channel, namespace)
            finally:
                channel.close()
    finally:
        server.close()
