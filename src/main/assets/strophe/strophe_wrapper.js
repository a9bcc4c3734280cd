/*
 * Glue between XmppClient.java and strophe.js (BOSH).
 *
 * Java calls the functions of the global `xmpp` through loadUrl("javascript:...") and is
 * called back through the JavaScript interface `jsXMPPCallback`; every callback argument is a
 * string (JSON text where the Java parses JSON). Log lines go to console.log as
 * "<tag> LEVEL: text", the format XmppStropheLogger.writeLog reads.
 * Plain ES5, no build step.
 */
var xmpp = (function () {
    'use strict';

    var LEVELS = ['DEBUG', 'INFO', 'WARN', 'ERROR', 'FATAL'];
    var SHOW_IN = { chat: 'Chat', away: 'Away', dnd: 'DND', xa: 'XA' };
    var SHOW_OUT = { Chat: 'chat', Away: 'away', DND: 'dnd', XA: 'xa' };
    var SUBSCRIPTIONS = { none: 1, to: 1, from: 1, both: 1, remove: 1 };
    var ASKS = { subscribe: 1, unsubscribe: 1 };
    var SUBSCRIPTION_TYPES = { subscribe: 1, subscribed: 1, unsubscribe: 1, unsubscribed: 1 };
    var REGISTER_FIELDS = ['name', 'username', 'nick', 'password', 'first', 'last', 'email',
        'address', 'city', 'state', 'zip', 'phone', 'url', 'date', 'misc', 'text'];
    var IQ_TIMEOUT = 30000;
    // Give up on a connection attempt before XmppClient's 36 s login timer fires; Strophe's own
    // BOSH retries (cubic back-off) can take far longer.
    var CONNECT_TIMEOUT = 30000;

    var conn = null;       // current Strophe.Connection
    var state = 'idle';    // idle | connecting | connected | disconnecting

    function log(level, text) {
        try { console.log('xmpp ' + level + ': ' + text); } catch (e) { /* no console */ }
    }

    // Strophe's own log, in the same format. Raw stanzas are not logged (SASL carries the token).
    Strophe.log = function (level, msg) {
        try { console.log('strophe ' + (LEVELS[level] || 'INFO') + ': ' + msg); } catch (e) { /* no console */ }
    };

    function callback(name, args) {
        try {
            var cb = window.jsXMPPCallback;
            if (!cb || typeof cb[name] !== 'function') {
                log('WARN', 'jsXMPPCallback.' + name + ' is not available');
                return;
            }
            cb[name].apply(cb, args || []);
        } catch (e) {
            log('ERROR', 'jsXMPPCallback.' + name + ' failed: ' + e.message);
        }
    }

    function error(code, description) {
        log('ERROR', code + ': ' + description);
        callback('onError', [JSON.stringify({ errorCode: code, description: String(description) })]);
    }

    // Runs a public function; any exception becomes onError instead of escaping to Java.
    function guarded(name, fn) {
        return function () {
            try {
                return fn.apply(null, arguments);
            } catch (e) {
                error('ERROR_COMMON_INTERNAL_ERROR', name + ': ' + (e && e.message ? e.message : e));
            }
        };
    }

    function requireConnected(name) {
        if (state !== 'connected' || !conn) {
            error('ERROR_XMPP_NOT_CONNECTED', name + ': there is no active connection');
            return false;
        }
        return true;
    }

    function isNonEmptyString(s) {
        return typeof s === 'string' && s.length > 0;
    }

    // Unescaped text content (Strophe.getText returns XML-escaped text).
    function textOf(el) {
        if (!el) { return ''; }
        if (typeof el.textContent === 'string') { return el.textContent; }
        return Strophe.xmlunescape(Strophe.getText(el) || '');
    }

    function firstChild(el, tag) {
        var list = el.getElementsByTagName(tag);
        return list.length > 0 ? list[0] : null;
    }

    function ownBareJid() {
        return conn && conn.jid ? Strophe.getBareJidFromJid(conn.jid) : '';
    }

    // ---- incoming stanzas ----

    function onPresenceStanza(pres) {
        var from = pres.getAttribute('from');
        var type = pres.getAttribute('type') || '';
        if (!from) { return true; }

        if (SUBSCRIPTION_TYPES[type]) {
            var bare = Strophe.getBareJidFromJid(from);
            if (bare.indexOf('@') < 1) {
                log('WARN', 'ignored ' + type + ' from ' + from);
                return true;
            }
            callback('onSubscription', [JSON.stringify({ jid: bare, type: type })]);
            return true;
        }

        var jsType;
        var show = '';
        if (type === '') {
            jsType = 'Available';
            show = SHOW_IN[textOf(firstChild(pres, 'show'))] || '';
        } else if (type === 'unavailable') {
            jsType = 'Unavailable';
        } else if (type === 'error') {
            jsType = 'Error';
        } else {
            log('DEBUG', 'ignored presence type ' + type + ' from ' + from);
            return true;
        }

        var priority = parseInt(textOf(firstChild(pres, 'priority')), 10);
        if (isNaN(priority)) { priority = 0; }

        // Java parses a non-empty status as a JSON object, so only such text is passed on.
        var status = textOf(firstChild(pres, 'status'));
        if (status !== '') {
            try {
                var parsed = JSON.parse(status);
                if (!parsed || typeof parsed !== 'object' || parsed instanceof Array) { status = ''; }
            } catch (e) {
                status = '';
            }
        }

        callback('onPresence', [JSON.stringify({
            from: from, type: jsType, show: show, priority: priority, status: status
        })]);
        return true;
    }

    function onMessageStanza(msg) {
        var from = msg.getAttribute('from');
        var type = msg.getAttribute('type') || '';
        var body = firstChild(msg, 'body');
        if (type === 'error') {
            log('WARN', 'message error from ' + from);
            return true;
        }
        if (!from || !body) { return true; }
        callback('onMessage', [JSON.stringify({ from: from, body: textOf(body) })]);
        return true;
    }

    function rosterItems(iq) {
        var items = [];
        var list = iq.getElementsByTagName('item');
        for (var i = 0; i < list.length; i++) {
            var el = list[i];
            var jid = el.getAttribute('jid');
            if (!jid) { continue; }
            var item = { jid: jid, name: el.getAttribute('name') || '' };
            var sub = el.getAttribute('subscription');
            if (sub && SUBSCRIPTIONS[sub]) { item.subscription = sub; }
            var ask = el.getAttribute('ask');
            if (ask && ASKS[ask]) { item.ask = ask; }
            var group = firstChild(el, 'group');
            if (group) { item.group = textOf(group); }
            items.push(item);
        }
        return items;
    }

    function onRosterPush(iq) {
        var from = iq.getAttribute('from');
        // Pushes come from our account or a server/component domain, never another user.
        if (from && from.indexOf('@') > 0 && Strophe.getBareJidFromJid(from) !== ownBareJid()) {
            log('WARN', 'ignored roster push from ' + from);
            return true;
        }
        var attrs = { type: 'result', id: iq.getAttribute('id') };
        if (from) { attrs.to = from; }
        conn.send($iq(attrs));
        callback('onRoster', [JSON.stringify(rosterItems(iq)), 'set']);
        return true;
    }

    function onPing(iq) {
        var attrs = { type: 'result', id: iq.getAttribute('id') };
        if (iq.getAttribute('from')) { attrs.to = iq.getAttribute('from'); }
        conn.send($iq(attrs));
        return true;
    }

    // ---- connection status ----

    // Ends a connection at once, without a round trip; Strophe then reports DISCONNECTED.
    function teardown(c) {
        try {
            c._proto._abortAllRequests();
            c._doDisconnect();
        } catch (e) {
            log('WARN', 'teardown: ' + e.message);
        }
    }

    function failure(c, code, description) {
        if (c.closing || c.errorReported) {
            log('INFO', 'not reported: ' + code + ': ' + description);
            return;
        }
        c.errorReported = true;
        error(code, description);
    }

    function onStatus(c, status, condition) {
        if (c !== conn) { return; } // an abandoned connection
        var S = Strophe.Status;
        log('DEBUG', 'status ' + status + (condition ? ' (' + condition + ')' : ''));

        if (status === S.CONNECTED) {
            clearTimeout(c.connectTimer);
            c.wasConnected = true;
            state = 'connected';
            c.addHandler(onPresenceStanza, null, 'presence');
            c.addHandler(onMessageStanza, null, 'message');
            c.addHandler(onRosterPush, Strophe.NS.ROSTER, 'iq', 'set');
            c.addHandler(onPing, 'urn:xmpp:ping', 'iq', 'get');
            callback('onConnect');
        } else if (status === S.CONNFAIL || status === S.AUTHFAIL) {
            if (status === S.AUTHFAIL) {
                failure(c, 'ERROR_XMPP_AUTHENTICATION_FAILED', 'authentication failed' + (condition ? ': ' + condition : ''));
            } else if (condition === Strophe.ErrorCondition.CONFLICT) {
                failure(c, 'ERROR_XMPP_DISCONNECTED_CONFLICT', 'disconnected: conflict');
            } else {
                failure(c, 'ERROR_XMPP_CONNECTION_FAILED', 'connection failed' + (condition ? ': ' + condition : ''));
            }
            // Strophe does not always end the session by itself (AUTHFAIL); make sure it ends.
            setTimeout(function () {
                if (c === conn && !c.disconnectReported) {
                    try { c.disconnect(); } catch (e) { log('WARN', 'disconnect after failure: ' + e.message); }
                }
            }, 0);
        } else if (status === S.DISCONNECTING) {
            state = 'disconnecting';
        } else if (status === S.DISCONNECTED) {
            clearTimeout(c.connectTimer);
            state = 'idle';
            if (!c.wasConnected) {
                failure(c, 'ERROR_XMPP_CONNECTION_FAILED', 'disconnected before the session was established');
            }
            if (!c.disconnectReported) {
                c.disconnectReported = true;
                callback('onDisconnect');
            }
        }
    }

    // ---- functions called by XmppClient.java ----

    // o = {"id": jid, "resource": "UCS", "password": token, "xmppServer": domain, "boshServerUrl": url}
    function connect(o) {
        if (!o || !isNonEmptyString(o.id) || !isNonEmptyString(o.password) || !isNonEmptyString(o.boshServerUrl)) {
            error('ERROR_COMMON_BAD_PARAMETER', 'connect: id, password and boshServerUrl are required');
            return;
        }
        if (state === 'connecting' || state === 'connected') {
            error('ERROR_XMPP_ALREADY_CONNECTING_OR_CONNECTED', 'connect: state is ' + state);
            return;
        }
        if (conn && state === 'disconnecting') {
            log('WARN', 'connect: abandoning the connection that is still disconnecting');
            var old = conn;
            conn = null; // its DISCONNECTED is then ignored
            teardown(old);
        }

        var bare = Strophe.getBareJidFromJid(o.id);
        if (bare.indexOf('@') < 0 && isNonEmptyString(o.xmppServer)) {
            bare = bare + '@' + o.xmppServer;
        }
        var jid = isNonEmptyString(o.resource) ? bare + '/' + o.resource : bare;

        log('INFO', 'connect ' + jid + ' via ' + o.boshServerUrl);
        var c = new Strophe.Connection(o.boshServerUrl);
        conn = c;
        state = 'connecting';
        c.connectTimer = setTimeout(function () {
            if (c === conn && state === 'connecting') {
                failure(c, 'ERROR_XMPP_CONNECTION_FAILED', 'connection timed out');
                teardown(c);
            }
        }, CONNECT_TIMEOUT);
        try {
            c.connect(jid, o.password, function (status, condition) {
                onStatus(c, status, condition);
            });
        } catch (e) {
            clearTimeout(c.connectTimer);
            conn = null;
            state = 'idle';
            throw e; // reported as ERROR_COMMON_INTERNAL_ERROR
        }
    }

    function disconnect() {
        if (!conn || state === 'idle') {
            // Nothing to close; Java still waits for onDisconnect to finish its logout.
            log('INFO', 'disconnect: not connected');
            conn = null;
            state = 'idle';
            callback('onDisconnect');
            return;
        }
        if (state === 'disconnecting') {
            log('INFO', 'disconnect: already disconnecting');
            return;
        }
        log('INFO', 'disconnect');
        conn.closing = true;
        conn.disconnect('logout'); // Strophe sends <presence type='unavailable'/> first
    }

    function requestRegister() {
        if (!requireConnected('requestRegister')) { return; }
        var iq = $iq({ type: 'get', to: Strophe.getDomainFromJid(conn.jid) })
            .c('query', { xmlns: 'jabber:iq:register' });
        conn.sendIQ(iq, function (res) {
            var out = {};
            var query = firstChild(res, 'query');
            for (var i = 0; i < REGISTER_FIELDS.length; i++) {
                var f = REGISTER_FIELDS[i];
                out[f] = query ? textOf(firstChild(query, f)) : '';
            }
            callback('onRegister', [JSON.stringify(out)]);
        }, function (res) {
            log('WARN', 'register request failed' + (res ? '' : ' (timeout)'));
        }, IQ_TIMEOUT);
    }

    function presenceTo(jid, type) {
        conn.send($pres({ to: jid, type: type }));
    }

    function acceptSubscription(jid) {
        if (!isNonEmptyString(jid)) { error('ERROR_COMMON_BAD_PARAMETER', 'acceptSubscription: jid is required'); return; }
        if (!requireConnected('acceptSubscription')) { return; }
        presenceTo(Strophe.getBareJidFromJid(jid), 'subscribed');
    }

    function rejectSubscription(jid) {
        if (!isNonEmptyString(jid)) { error('ERROR_COMMON_BAD_PARAMETER', 'rejectSubscription: jid is required'); return; }
        if (!requireConnected('rejectSubscription')) { return; }
        presenceTo(Strophe.getBareJidFromJid(jid), 'unsubscribed');
    }

    // server: the roster domain; sortOrder ("name" | "name_kana", optional) is only logged.
    function requestRoster(server, sortOrder) {
        if (!isNonEmptyString(server)) { error('ERROR_COMMON_BAD_PARAMETER', 'requestRoster: server is required'); return; }
        if (!requireConnected('requestRoster')) { return; }
        log('DEBUG', 'requestRoster ' + server + (sortOrder ? ' sortOrder=' + sortOrder : ''));
        var iq = $iq({ type: 'get', to: server }).c('query', { xmlns: Strophe.NS.ROSTER });
        conn.sendIQ(iq, function (res) {
            callback('onRoster', [JSON.stringify(rosterItems(res)), 'result']);
        }, function (res) {
            log('WARN', 'roster request failed' + (res ? '' : ' (timeout)'));
        }, IQ_TIMEOUT);
    }

    // type: Presence.Type name ("Available", "Chat", "Away", "DND", "XA", "Unavailable", ...);
    // status: JSON text or null; priority: integer.
    function changePresence(type, status, priority) {
        var attrs = {};
        if (type === 'Unavailable') {
            attrs.type = 'unavailable';
        } else if (type !== 'Available' && !SHOW_OUT[type]) {
            error('ERROR_COMMON_BAD_PARAMETER', 'changePresence: unsupported type ' + type);
            return;
        }
        if (priority === undefined || priority === null) { priority = 0; }
        if (typeof priority !== 'number' || priority % 1 !== 0 || priority < -128 || priority > 127) {
            error('ERROR_COMMON_BAD_PARAMETER', 'changePresence: bad priority ' + priority);
            return;
        }
        if (!requireConnected('changePresence')) { return; }
        var pres = $pres(attrs);
        if (SHOW_OUT[type]) { pres.c('show').t(SHOW_OUT[type]).up(); }
        if (status !== null && status !== undefined && String(status) !== '') {
            pres.c('status').t(String(status)).up();
        }
        if (type !== 'Unavailable') { pres.c('priority').t(String(priority)).up(); }
        conn.send(pres);
    }

    // o = {"to": jid, "body": text[, "id": id]}
    function sendMessage(o) {
        if (!o || !isNonEmptyString(o.to) || typeof o.body !== 'string') {
            error('ERROR_COMMON_BAD_PARAMETER', 'sendMessage: to and body are required');
            return;
        }
        if (!requireConnected('sendMessage')) { return; }
        var id = isNonEmptyString(o.id) ? o.id : conn.getUniqueId('msg');
        conn.send($msg({ to: o.to, type: 'chat', id: id }).c('body').t(o.body));
    }

    // Called by Java after every call; must never throw.
    function flush() {
        try {
            if (conn && state !== 'idle') { conn.flush(); }
        } catch (e) {
            log('WARN', 'flush: ' + e.message);
        }
    }

    window.onerror = function (message, source, line) {
        log('ERROR', 'uncaught: ' + message + ' at ' + source + ':' + line);
    };

    var api = {
        connect: guarded('connect', connect),
        disconnect: guarded('disconnect', disconnect),
        requestRegister: guarded('requestRegister', requestRegister),
        acceptSubscription: guarded('acceptSubscription', acceptSubscription),
        rejectSubscription: guarded('rejectSubscription', rejectSubscription),
        requestRoster: guarded('requestRoster', requestRoster),
        changePresence: guarded('changePresence', changePresence),
        sendMessage: guarded('sendMessage', sendMessage),
        flush: flush
    };

    log('INFO', 'strophe_wrapper.js loaded (Strophe ' + (Strophe.VERSION || '?') + ')');
    callback('onLoad');
    return api;
}());
