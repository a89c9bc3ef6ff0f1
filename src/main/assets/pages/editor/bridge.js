// The cabinHost bridge: a call posts {message, args: [callId, ...args], active} and settles on the
// {id, ok, value} reply that carries its id; a one-way message carries no call id.
'use strict';
const cabin = (() => {
  const host = globalThis.cabinHost;
  const waiting = new Map();
  let last = 0;
  host.onmessage = (event) => {
    let reply;
    try {
      reply = JSON.parse(event.data);
    } catch (error) {
      return;
    }
    const settle = waiting.get(reply.id);
    if (!settle) return;
    waiting.delete(reply.id);
    settle(reply.value);
  };
  const active = () => !!(navigator.userActivation && navigator.userActivation.isActive);
  return {
    call(message, ...args) {
      const id = String(++last);
      return new Promise((resolve) => {
        waiting.set(id, resolve);
        host.postMessage(JSON.stringify({message, args: [id, ...args], active: active()}));
      });
    },
    send(message, ...args) {
      host.postMessage(JSON.stringify({message, args, active: active()}));
    },
  };
})();
