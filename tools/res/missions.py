"""Mission scripts: script(n) gives the bytes after a level's structures: the s8 flag, then the
program ScriptRunner reads (script-resources.md §1.2), or a lone 0 for no script."""


def script(n):
    return b'\0'
