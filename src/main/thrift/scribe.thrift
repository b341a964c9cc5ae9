namespace java scribe.thrift

enum ResultCode { OK, TRY_LATER }

struct LogEntry { 1: string category, 2: string message }

service scribe { ResultCode Log(1: list<LogEntry> messages) }

service zscribe extends scribe { void Log2(1: list<LogEntry> messages) }
