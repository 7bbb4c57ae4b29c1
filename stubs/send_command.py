#!/usr/bin/env python3
"""Stand-in for Relay's command sender: publishes one command to a Listener Service over AMQP and
prints the reply.

The command, JSON as Relay writes it, goes to the exchange <enterprise>$catalyst.listener with the
listener service id as routing key; its reply_to is a queue of this program's own, bound on that
exchange, and its correlation_id is new. Needs pika (Debian: python3-pika).

    /usr/bin/python3 stubs/send_command.py --enterprise acme --listener listener-1 command.json
"""
import argparse
import sys
import uuid

import pika


def main():
    parser = argparse.ArgumentParser(description="Send one command to a Listener Service")
    parser.add_argument("--amqp", default="amqp://guest:guest@localhost:5672/%2F")
    parser.add_argument("--enterprise", default="acme")
    parser.add_argument("--listener", default="listener-1")
    parser.add_argument("--timeout", type=float, default=30)
    parser.add_argument("command", help="file holding the command as JSON, or - for standard input")
    args = parser.parse_args()
    body = (sys.stdin if args.command == "-" else open(args.command)).read().encode()

    exchange = args.enterprise + "$catalyst.listener"
    connection = pika.BlockingConnection(pika.URLParameters(args.amqp))
    channel = connection.channel()
    reply_queue = channel.queue_declare(queue="", exclusive=True).method.queue
    channel.queue_bind(queue=reply_queue, exchange=exchange, routing_key=reply_queue)
    correlation_id = str(uuid.uuid4())
    channel.basic_publish(exchange=exchange, routing_key=args.listener, body=body,
                          properties=pika.BasicProperties(reply_to=reply_queue, correlation_id=correlation_id,
                                                          content_type="application/json"))
    for method, properties, reply in channel.consume(reply_queue, auto_ack=True, inactivity_timeout=args.timeout):
        if method is None:
            print("no reply within %s seconds" % args.timeout, file=sys.stderr)
            sys.exit(1)
        if properties.correlation_id == correlation_id:
            print(reply.decode())
            break
    connection.close()


if __name__ == "__main__":
    main()
